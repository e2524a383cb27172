/*
 * Loads campsite area markers for a map on a background thread while a wait dialog is shown. When
 * the app is online and an online query path is given, it first downloads a JSON list into the
 * aree_online table, replacing its rows, and then runs queryMappa against the local database. With
 * a ClusterManager the rows become clustered markers whose icon depends on type and opening
 * period. Without one they become a JSON array, which onPostExecute hands to an external map
 * activity together with the centre and zoom. A failed download is remembered in errore, and a
 * toast reports it after loading.
 */
package it.sysaza.infocamp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtPopolaMappa extends AsyncTask<Void, Void, Void> {
	
	private final Context context;
	private final Resources res;
	
	/**
	 * Null selects the external-map path, both in doInBackground and in onPostExecute.
	 */
	private ClusterManager<MyMarkerCluster> mClusterManager;
	/**
	 * queryMappa is the local SQL. queryMappaOnLine is the path appended to the download URL; an
	 * empty one skips the download and makes the queries bind argsMappa.
	 */
	private String queryMappa, queryMappaOnLine;
	private String[] argsMappa;
	/**
	 * Filled only by popolaOfflineMaps. Each entry carries id, tipo, lat and lon in micro-degrees,
	 * and ap.
	 */
	private JSONArray aree;
	private ProgressDialog dialog;
	/**
	 * Centre in micro-degrees and zoom level, set and used only on the external-map path.
	 */
	private int lat, lon, zoom;
	// Scaricamento dei marker online non riuscito
	private boolean errore;
	
	/**
	 * For the in-app clustered map; lat, lon and zoom stay 0 and nothing reads them on this path.
	 */
	public AtPopolaMappa(Context c, ClusterManager<MyMarkerCluster> mClusterManager, String queryMappa, String[] argsMappa, String queryMappaOnLine)
	{
		context = c;
		res = context.getResources();
		this.mClusterManager = mClusterManager;
		this.queryMappa = queryMappa;
		this.argsMappa = argsMappa;
		this.queryMappaOnLine = queryMappaOnLine;
	}
	/**
	 * For the external map: no ClusterManager is passed, so the results are collected into aree
	 * instead.
	 */
	public AtPopolaMappa(Context c, String queryMappa, String[] argsMappa, String queryMappaOnLine, int lat, int lon, int zoom)
	{
		context = c;
		res = context.getResources();
		mClusterManager = null;
		this.queryMappa = queryMappa;
		this.argsMappa = argsMappa;
		this.queryMappaOnLine = queryMappaOnLine;
		this.lat = lat;
		this.lon = lon;
		this.zoom = zoom;
	}
	
	protected void onPreExecute()
	{
		// show a progress bar while loading maps
		dialog = new ProgressDialog(context);
        dialog.setMessage(res.getString(R.string.attendere));
        dialog.show();
	}
	
	protected void onProgressUpdate(Void v) {
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The download runs before the query, so a queryMappa that reads aree_online sees the
		// freshly inserted rows.
		if ((Main.onLine) && (queryMappaOnLine.length()!=0))
			loadMarkerOnLine();
		// update view
		if (mClusterManager != null)
			popolaMappa();
		else
			popolaOfflineMaps();
		return null;
   }
   @Override
   protected void onPostExecute(Void result) {
		// close the progress bar
	   if (dialog.isShowing())
			dialog.dismiss();
	   // Only loadMarkerOnLine sets errore; loading still goes on with whatever the local tables
	   // hold.
	   if (errore)
		   Toast.makeText(context, R.string.err_fill_db_1, Toast.LENGTH_LONG).show();
	
	   if (mClusterManager == null)
	   {	// open external map
			Intent i = new Intent("it.sysaza.camperlifemaps.VIEW");
			i.putExtra("aree", aree.toString());
			i.putExtra("c_lat_e6", lat);
			i.putExtra("c_lng_e6", lon);
			i.putExtra("zoom", zoom);
			i.putExtra("appName", "InfoCamp");
			context.startActivity(i);
	   }
	   else	// i marker arrivati dopo il movimento della camera vanno disegnati ora
		   mClusterManager.cluster();
   }
   private void popolaOfflineMaps()
   {
	   // Created before any early return, so onPostExecute always has an array to send; it stays
	   // empty when queryMappa is null or empty.
	   aree = new JSONArray();
	   
	   try {
		   Cursor cursor;
		   if ((queryMappa == null) || (queryMappa.length()==0))
			   return;
		   Main.db = Main.dbHelper.getWritableDatabase();
		   // When a download was made, the query runs with no bound arguments and argsMappa is
		   // ignored; otherwise argsMappa fills its placeholders.
		   if ((Main.onLine) && (queryMappaOnLine.length()!=0))
			   cursor = Main.db.rawQuery(queryMappa, null);
		   else
			   cursor = Main.db.rawQuery(queryMappa, argsMappa);
		   int indexLat=cursor.getColumnIndex("lat_e6");
		   int indexLon=cursor.getColumnIndex("lng_e6");
		   int indexType = cursor.getColumnIndex("tipo");
		   int indexID = cursor.getColumnIndex("_id");
		   int indexApertura = cursor.getColumnIndex("apertura");
		   while (cursor.moveToNext()) 
		   {	
		    	int lat = cursor.getInt(indexLat);
		    	int lon = cursor.getInt(indexLon);
		    	// A row with either coordinate equal to 0 counts as unplaced and is skipped.
		    	if ((lat == 0) || (lon == 0))
		    		continue;
		    	JSONObject area = new JSONObject();
		    	try
		    	{
		    		area.put("id",cursor.getInt(indexID));
		    		area.put("tipo",cursor.getInt(indexType));
		    		area.put("lat",lat);
		    		area.put("lon",lon);
		    		area.put("ap",cursor.getInt(indexApertura));
		    		aree.put(area);
		    	}
		    	catch (JSONException e) {}
		   }
		   cursor.close();
	   }
	   catch(Exception e)
	   {
		   // Any failure ends the scan, and the areas gathered up to that point stay in aree.
		   System.out.println("Eccezione mappa:" + e);
	   }
   }
   
   private void popolaMappa()
   {
	   try {
		   Cursor cursor;
		   if ((queryMappa == null) || (queryMappa.length()==0))
			   return;
		   Main.db = Main.dbHelper.getWritableDatabase();
		   if ((Main.onLine) && (queryMappaOnLine.length()!=0))
			   cursor = Main.db.rawQuery(queryMappa, null);
		   else
			   cursor = Main.db.rawQuery(queryMappa, argsMappa);
		   int indexLat=cursor.getColumnIndex("lat_e6");
		   int indexLon=cursor.getColumnIndex("lng_e6");
		   int indexType = cursor.getColumnIndex("tipo");
		   int indexID = cursor.getColumnIndex("_id");
		   int indexApertura = cursor.getColumnIndex("apertura");
		   while (cursor.moveToNext()) 
		   {
		    	int type = cursor.getInt(indexType);
		    	int apertura = cursor.getInt(indexApertura);
		    	// lat_e6 and lng_e6 are micro-degrees, so 45123456 becomes 45.123456 degrees.
		    	LatLng latlong = new LatLng(cursor.getInt(indexLat)/1e6,cursor.getInt(indexLon)/1e6);
		    	// As in popolaOfflineMaps, a zero in either coordinate skips the row.
		    	if ((latlong.latitude == 0) || (latlong.longitude == 0))
		    		continue;
		    	
		    	// Only MASK_APERTURA_ANNUALE gets the open icons. Any other value, including 0, gets
		    	// the "_s" icons.
		    	if (apertura == Utility.MASK_APERTURA_ANNUALE)
		        {	// area aperta
		        	int id = cursor.getInt(indexID);
		        	MyMarkerCluster cluster = new MyMarkerCluster(latlong,id);
		        	// tipo is a bit set and the first bit found in the order AA, CS, PS, AG, VI, CA,
		        	// CSP picks the icon. For example, 10 (AA|AG) shows ic_dialog_aa.
		        	if ((type & Utility.MASK_TIPO_AA) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_aa);
			        else if ((type & Utility.MASK_TIPO_CS) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_cs);
			        else if ((type & Utility.MASK_TIPO_PS) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_p);
			        else if ((type & Utility.MASK_TIPO_AG) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_agt);
			        else if ((type & Utility.MASK_TIPO_VI) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_campeggio);
			        else if ((type & Utility.MASK_TIPO_CA) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_campeggio);
			        else if ((type & Utility.MASK_TIPO_CSP) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_csp);
			        else
			        	cluster.icon(R.mipmap.ic_dialog_campeggio);
		        	
		        	// Items are only added here; nothing is drawn until onPostExecute calls
		        	// cluster().
		        	mClusterManager.addItem(cluster);
		        }
		        else
		        {	// area chiusa
		        	// Closed areas use the same type priority as open ones, but with the "_s" icon
		        	// variants.
		        	int id = cursor.getInt(indexID);
		        	MyMarkerCluster cluster = new MyMarkerCluster(latlong,id);
		        	if ((type & Utility.MASK_TIPO_AA) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_aa_s);
			        else if ((type & Utility.MASK_TIPO_CS) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_cs_s);
			        else if ((type & Utility.MASK_TIPO_PS) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_p_s);
			        else if ((type & Utility.MASK_TIPO_AG) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_agt_s);
			        else if ((type & Utility.MASK_TIPO_VI) != 0)
			        	cluster.icon(R.mipmap.ic_dialog_campeggio_s);
			        else if ((type & Utility.MASK_TIPO_CA) != 0)
						cluster.icon(R.mipmap.ic_dialog_campeggio_s);
			        else if ((type & Utility.MASK_TIPO_CSP) != 0)
						cluster.icon(R.mipmap.ic_dialog_csp_s);
					else
						cluster.icon(R.mipmap.ic_dialog_campeggio_s);
		        	
		        	mClusterManager.addItem(cluster);
		        }
		   }
		   cursor.close();
	   }
	   catch(Exception e)
	   {
		   System.out.println("Eccezione mappa:" + e);
	   }
   }
   
   private void loadMarkerOnLine()
   {
	   Main.db = Main.dbHelper.getWritableDatabase();
	   // clear old data from DB
	   Main.db.execSQL("delete from aree_online");
	   try {
		   // read json
		   HttpURLConnection conn = (HttpURLConnection) new URL("https://www.campsite-data.example/data/app/"+queryMappaOnLine.replace(" ", "%20")).openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream in = conn.getInputStream();
		   BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		    StringBuilder total = new StringBuilder();
		    // The whole response body is read into memory, one line at a time, before any parsing
		    // starts.
		    for (String line; (line = r.readLine()) != null;) {
		        total.append(line + "\n");
		    }
		    r.close();
		    in.close();
		    // create json object
		    JSONArray j = new JSONArray(total.toString());
		    for(int i = 0; i < j.length(); i++)
		    {
		    	JSONObject item = j.getJSONObject(i);
		    	ContentValues values = new ContentValues();
		    	// Every downloaded row is stored with the nation set to Italia.
		    	values.put("nazione", "Italia");
		    	int _id = Integer.parseInt(item.getString("_id"));
		    	values.put("_id", _id);
		    	int tipo = Integer.parseInt(item.getString("t"));
		    	values.put("tipo", tipo);
		    	// la and ln are divided by 10 with truncation: 418928037 becomes 41892803, the
		    	// micro-degree form that lat_e6 holds.
		    	int la = Integer.parseInt(item.getString("la")) / 10;
		    	values.put("lat_e6", la);
		    	int ln = Integer.parseInt(item.getString("ln")) / 10;
		    	values.put("lng_e6", ln);
		    	int a = Integer.parseInt(item.getString("a"));
		    	values.put("apertura", a);
		    	Main.db.insert("aree_online", null, values);
		    }
		 } catch (Throwable t) {
			// A network or parsing error stops the import at the current item. Rows inserted
			// before it are kept, and errore is set for the toast.
			t.printStackTrace();
			errore = true;
	   }
   }
}
