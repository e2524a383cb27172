package it.sysaza.infocamp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Fills dt_tmp with the campsites whose straight-line distance from the given point is below
 * soglia metres. Coordinates arrive as integer microdegrees, e.g. 45500000 gives 45.5 degrees.
 */
public class AtDistanzaGeo extends AsyncTask<Void, Void, Void>{  

	private ProgressDialog pBar;
	private Context context;
	private Resources res;
	private double latGps,lngGps;
	private int metriSoglia;
	
	public AtDistanzaGeo(Context ctx,int latitudine,int longitudine, int soglia){
		context = ctx;
		res = context.getResources();
		latGps = latitudine/1E6;
		lngGps = longitudine/1E6;
		metriSoglia = soglia;						// imposta i metri di soglia
	}
	
	@Override
	protected void onPreExecute() {
		pBar = new ProgressDialog(context);
		pBar.setMessage(res.getString(R.string.pbar_attendereGeo)); 
		pBar.show();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Main.db = Main.dbHelper.getWritableDatabase();
		Main.db.execSQL("delete from dt_tmp");		// cancella eventuali record gia' inseriti dentro la tabella
		Cursor cur = Main.db.rawQuery("SELECT _id,lat_e6,lng_e6,comune FROM " + Main.dbTable, null);
		double latCS,lngCS, dLat,dLng, distanza, latitudineGpsRad, latitudineCSRad;
			
		// Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
		// latitude, radius 6366500 m. Example: 0.01 rad of latitude difference alone gives 63665
		// m.
		latitudineGpsRad = Math.toRadians(latGps); 
		double longitudineGpsRad = Math.toRadians(lngGps);
		while (cur.moveToNext()){									// un campeggio dopo l'altro
			latitudineCSRad = Math.toRadians(cur.getInt(1)/1e6); 
			latCS = latitudineCSRad;
			lngCS =  Math.toRadians(cur.getInt(2)/1e6);	
			latitudineCSRad = (latitudineGpsRad+latCS)/2;
			dLng = ((lngCS-longitudineGpsRad)) * Math.cos(latitudineCSRad);
			dLat = latCS - latitudineGpsRad;
			distanza = 6366500 * Math.sqrt(dLat*dLat + dLng*dLng);
			if (distanza < metriSoglia) {
				ContentValues cv = new ContentValues();			
				cv.put("id_cs", cur.getInt(0));
				cv.put("metri", (distanza*-1d));			// rende negativo il valore di distanza per ottenere un ordinamente
				Main.db.insert("dt_tmp", null, cv);			// dal piu' vicino al gps al piu' lontano 
			}														
		}
		cur.close();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The context given to the constructor must be an AcCercaEntroRaggio, otherwise this cast
		// fails.
		if (pBar.isShowing()) {pBar.dismiss();}
		((AcCercaEntroRaggio)context).DistanzaGeoEnded();		// avverte la classe che ha richiamato l'AsyncTask
	}

}
