/*
 * Chooses how to show a set of places: an offline map app reached by a custom intent action, the
 * in-app cluster map, or a browser. The constructor picks the route from flags in Main. When both
 * offline and online maps are usable, it shows itself as a dialog whose buttons call back into
 * onClick. The offline route either hands the queries to an async loader, or reads the local
 * database and packs places and the current route into JSON string extras.
 */
package it.sysaza.infocamp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ScegliMappa extends AlertDialog implements DialogInterface.OnClickListener {
	private Context context;
	/**
	 * Centre coordinates are integers scaled by a million, as the e6 extras and the division by
	 * 1E6 in mappaOnline show.
	 */
	private int lat;
	private int lon;
	private String queryMappa;
	private String[] argsMappa;
	private String queryMappaOnLine;
	private int zoom;

	protected ScegliMappa(Context context) {
		super(context);
	}

	protected ScegliMappa(Context context, int c_lat_e6, int c_lon_e6, String queryMappa, String[] argsMappa, int zoom, boolean considera_tipo, String queryMappaOnLine) {
		super(context);
		this.context = context;
		this.lat = c_lat_e6;
		this.lon = c_lon_e6;
		this.queryMappa = queryMappa;
		this.argsMappa = argsMappa;
		this.zoom = zoom;
		this.queryMappaOnLine = queryMappaOnLine;
		// tipoOK ends false only when maps are unsupported and considera_tipo is set. With
		// considera_tipo false, online is still chosen and mappaOnline falls back to the browser.
		boolean tipoOK = Main.mapsSupported;
		if (!tipoOK && considera_tipo) tipoOK = false;
		else tipoOK = true;

		if (Main.offlineMapsInstalled && tipoOK ) {
			// Se presenti e supportate Mappe offline chiedo all'utente se vuole usarle
			Resources res = context.getResources();
			setTitle(R.string.MAPPA);
			setMessage(res.getString(R.string.avviso_scegli_mappa));
			setCancelable(false);
			setButton(DialogInterface.BUTTON_POSITIVE, res.getText(R.string.but_mappa_offline),this);
			setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.but_mappa_online),this);
			this.show();						
		} else if (Main.offlineMapsInstalled) {
			// Se non sono supportate o presenti Mappe online uso quelle offline
			mappaOffline();
		} else if (tipoOK ) {
			// Se non sono presenti Mappe offline uso quelle online
			mappaOnline();
		} else {
			// With neither offline maps nor a usable online map, only a warning is shown and
			// nothing is launched.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.ATTENZIONE);
			builder.setMessage(R.string.avviso_gmaps_non_sup);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}


	@Override
	public void onClick(DialogInterface dialog, int pulsante) {
		// Any button other than positive, which here means the online one, leads to mappaOnline.
		if (pulsante == DialogInterface.BUTTON_POSITIVE) mappaOffline();
		else mappaOnline();
	}

	private void mappaOnline() {
		if (Main.mapsSupported) {
			// Se è installato Maps lancio la mia mappa
			Intent iMaps = new Intent(context, AcClusterMap.class);
			iMaps.putExtra("c_lat_e6", lat);
			iMaps.putExtra("c_lng_e6", lon);
			iMaps.putExtra("queryMappa", queryMappa);
			iMaps.putExtra("argsMappa", argsMappa);
			iMaps.putExtra("zoom", zoom);
			iMaps.putExtra("queryMappaOnLine",queryMappaOnLine);
			context.startActivity(iMaps);
		} else
			try { // Altrimenti lancio il browser
				// These local doubles in degrees shadow the fields; e.g. 45500000 becomes 45.5 in
				// the query string.
				double lat = this.lat/1E6;
				double lon = this.lon/1E6;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+lat+","+lon));
				context.startActivity(i);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(context, R.string.errore_mappa, Toast.LENGTH_LONG).show();		
			}
	}


	private void mappaOffline() {
		// Controllo se siamo in rete e se in tal caso va fatta una query online
		if (Main.onLine && this.queryMappaOnLine.length() != 0) {
			// Reached only when the device is online and a non-empty online query was given; the
			// task receives the same parameters.
			AtPopolaMappa atPopolaMappa = new AtPopolaMappa(context,queryMappa,argsMappa,this.queryMappaOnLine,lat,lon,zoom);
			atPopolaMappa.execute();
		} else {
			// Lancio la mappa offline
			JSONArray aree = new JSONArray();		
			// Operazioni sul database
			Main.db = Main.dbHelper.getWritableDatabase();  
			// The query result must expose lat_e6, lng_e6, tipo, _id and apertura columns. Main.db
			// is a static field reassigned here.
			Cursor cCursor = Main.db.rawQuery(queryMappa, argsMappa);		    	
			// Ricavo gli indici delle colonne
			int latColumn = cCursor.getColumnIndex("lat_e6");
			int lonColumn = cCursor.getColumnIndex("lng_e6");
			int tipoColumn = cCursor.getColumnIndex("tipo");
			int idColumn = cCursor.getColumnIndex("_id");
			int apColumn = cCursor.getColumnIndex("apertura");
			// Converto il cursore in JSONArray
			while (cCursor.moveToNext()) {
				int lat = cCursor.getInt(latColumn);
				int lon = cCursor.getInt(lonColumn);
				// Rows with a zero latitude or longitude are skipped, and a row whose JSON put
				// fails is dropped silently.
				if (lat!=0 && lon!=0)
					try {
						JSONObject jObject = new JSONObject(); 
						jObject.put("id", cCursor.getInt(idColumn));
						jObject.put("tipo", cCursor.getInt(tipoColumn));
						jObject.put("lat", lat);
						jObject.put("lon", lon);
						jObject.put("ap", cCursor.getInt(apColumn));
						aree.put(jObject);
					} catch (JSONException e) {
						// non fa niente
					}

			}
			cCursor.close();
			// Ricavo il percorso
			JSONArray polyline = new JSONArray();  
			// With no stored route, the polyline extra is an empty JSON array.
			if (Main.directionsPolyline!=null) {
				List<LatLng> line = Main.directionsPolyline.getPoints();
				for (LatLng punto: line) {
					try {
						JSONObject jObject = new JSONObject();
						jObject.put("lat", punto.latitude);
						jObject.put("lon", punto.longitude);
						polyline.put(jObject);
					} catch (JSONException e) {
						// non fa niente
					}
				}
			}

			// Allestisco l'intent passandogli come extra le aree ed altre info		 	
			Intent intentOffline = new Intent("it.sysaza.camperlifemaps.VIEW");
			intentOffline.putExtra("aree", aree.toString());
			// The loop's lat and lon are out of scope here, so these are the centre fields, not
			// the last row.
			intentOffline.putExtra("c_lat_e6",lat);
			intentOffline.putExtra("c_lng_e6",lon);
			intentOffline.putExtra("zoom", zoom);
			intentOffline.putExtra("appName", "InfoCamp");
			intentOffline.putExtra("polyline", polyline.toString());	
			context.startActivity(intentOffline);
		}
	}
}
