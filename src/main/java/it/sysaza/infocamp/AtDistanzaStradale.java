package it.sysaza.infocamp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For each candidate, asks Google Directions for the road distance and stores in dr_tmp those
 * below soglia metres; the cancel button or back ends early with errore=true.
 */
public class AtDistanzaStradale extends AsyncTask<Void, Void, Void>{  

	private ProgressDialog pBar_aree;
	private Context context;
	private Resources res;
	private boolean errore=false;
	private double latGps,lngGps;
	private int metriSoglia;
	
	
	public AtDistanzaStradale(Context ctx,int latitudine,int longitudine, int soglia){
		context = ctx;
		res = context.getResources();
		latGps = latitudine/1E6;
		lngGps = longitudine/1E6;
		metriSoglia = soglia;						// imposta i metri di soglia
	}
	
	@Override
	protected void onPreExecute() {
		pBar_aree = new ProgressDialog(context);
		pBar_aree.setMessage(res.getString(R.string.pbar_attendereStada)); 
		pBar_aree.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
				// cancel(true) returns false once the task has finished, and then nothing happens;
				// when it succeeds onPostExecute is not called, so the caller is notified here
				// only once.
				if(cancel(true)){errore=true; pBar_aree.dismiss(); ((AcCercaEntroRaggio)context).DistanzaStradaleEnded(errore);}
		    }
		});
		pBar_aree.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.but_annulla),new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {if(cancel(true)){errore=true; pBar_aree.dismiss(); ((AcCercaEntroRaggio)context).DistanzaStradaleEnded(errore);}}
	    });
		pBar_aree.show();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Main.db = Main.dbHelper.getWritableDatabase();
		Main.db.execSQL("delete from dr_tmp");				// cancella eventuali record gia' inseriti dentro la tabella
		String query;
		if(Main.onLine){
			// Offline, the candidates are only those AtDistanzaGeo left in dt_tmp; metri there is
			// negated, so DESC puts the nearest first (-120 before -4000).
			query = "SELECT " + Main.dbTable + "._id, " + Main.dbTable + ".lat_e6, " + Main.dbTable + ".lng_e6, " + Main.dbTable + ".comune, " + Main.dbTable + ".metri FROM " + Main.dbTable + " ORDER BY " + Main.dbTable + ".metri DESC";
		}else{
			query = "SELECT " + Main.dbTable + "._id, " + Main.dbTable + ".lat_e6, " + Main.dbTable + ".lng_e6, " + Main.dbTable + ".comune, dt_tmp.metri FROM " + Main.dbTable + " JOIN dt_tmp ON dt_tmp.id_cs=" + Main.dbTable + "._id ORDER BY dt_tmp.metri DESC";
		}
		Cursor cur = Main.db.rawQuery(query, null);
		double latCS,lngCS;
		int distanza;
		errore=false;
		// isCancelled is checked before each row, so a cancel takes effect after the request in
		// progress.
		while (cur.moveToNext() && !isCancelled()){										// un campeggio dopo l'altro
			latCS = cur.getInt(1)/1e6; 
			lngCS =  cur.getInt(2)/1e6;
			distanza = getRealDistance(latGps,lngGps,latCS,lngCS);			
			// Rows already inserted stay in dr_tmp when the loop stops here.
			if(distanza==-2){											// se non riesce a connettersi al sito web abbandona il ciclo e segnala l'errore
				errore=true;
				break;
			}else if(distanza<0){										// se non riesce a calcolare la distanza legge il campo "metri" e passa al successivo
				distanza=cur.getInt(4);
			}else if(distanza<metriSoglia){
				ContentValues cv = new ContentValues();			
				cv.put("id_cs", cur.getInt(0));
				cv.put("metri", distanza);
				Main.db.insert("dr_tmp", null, cv);			
			}
		}
		cur.close();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (pBar_aree.isShowing()) {pBar_aree.dismiss();}
		((AcCercaEntroRaggio)context).DistanzaStradaleEnded(errore);		// avverte la classe che ha richiamato l'AsyncTask
	}

	/**
	 * Coordinates are written in decimal degrees as Double.toString gives them, e.g.
	 * origin=45.5,12.25.
	 */
	private String getUrl(double latIniziale, double lngIniziale, double latFinale, double lngFinale) {
		StringBuffer urlString = new StringBuffer();										// stringa per richiedere la distanza stradale a Google
		urlString.append("http://maps.googleapis.com/maps/api/directions/json?");			// ritorna un oggetto Json con l'esito della ricerca
		urlString.append("&origin=");													
		urlString.append(Double.toString(latIniziale));
		urlString.append(",");
		urlString.append(Double.toString(lngIniziale));
		urlString.append("&destination=");
		urlString.append(Double.toString(latFinale));
		urlString.append(",");
		urlString.append(Double.toString(lngFinale));
		urlString.append("&units=metric&sensor=false");        
		return urlString.toString();
	}
	/**
	 * Returns the metres of the first leg of the first route; -1 for a status other than OK,
	 * unreadable JSON or any other exception; -2 only for an IOException while connecting or
	 * reading.
	 */
	private int getRealDistance(double latIniziale, double lngIniziale, double latFinale, double lngFinale){
		String urlString = getUrl(latIniziale,lngIniziale,latFinale,lngFinale);           // recupera l'indirizzo per richiedere la distanza stradale
		int valoreMetri=-1;
		URL url;
		HttpURLConnection urlConnection=null;
		try {
	        url = new URL(urlString);
	        urlConnection=(HttpURLConnection)url.openConnection();			// gestisce una connessione diretta con la pagina di Google
	        urlConnection.connect();
	        InputStream inStream = urlConnection.getInputStream();			// recupera lo stream della pagina, ma se non riesce a connettersi 
	        StringBuilder responseData = new StringBuilder();				// va nell'errore IOException e segnala al "metodo chiamante" che non ha recuperato i dati
	        // Lines are joined without separators, which the JSON parser accepts.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"),1024);
	        String response = null;
	        while ((response = reader.readLine()) != null) {
	        	responseData.append(response);
	        }
	        inStream.close();
            try{
                JSONObject json = new JSONObject(responseData.toString());					// interpreta la risposta della ricerca effeutuat su Google
                String leggi = json.getString("status");									// recupera il risultato della ricerca stradale
                // Any other status, such as no route found, leaves the result at -1.
                if(leggi.equals("OK")){
        	    	JSONArray routes = json.getJSONArray("routes");
        		    JSONObject route = routes.getJSONObject(0);
        	        JSONArray legs = route.getJSONArray("legs");
        	        JSONObject leg = legs.getJSONObject(0);
        	        JSONObject distance = leg.getJSONObject("distance");
        	        valoreMetri = distance.getInt("value");										// recupera il valore della distanza stradale
            	}
            }catch (JSONException e){}
		}catch (IOException e2) {													// se non riesce a connettersi al sito web imposta il valore
			valoreMetri=-2;															// per la distanza stradale uguale a -2					
		}catch (Exception e){
		}finally{
			urlConnection.disconnect();
		}
		return valoreMetri;								// al termine ritorna in base al risultato ottenuto
	}

	@Override
	protected void onCancelled() {}

}
