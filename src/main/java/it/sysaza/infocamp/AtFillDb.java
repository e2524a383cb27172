/*
 * Downloads JSON over HTTP and loads it into the local SQLite tables aree and comuni, as an
 * AsyncTask. onPreExecute opens the database and one insert helper per table. doInBackground then
 * walks a state machine: it reads data info (date, municipality version, optional database name),
 * replaces aree page by page, and replaces comuni page by page only when the remote municipality
 * version differs from the local one. Each table is filled inside its own transaction, which
 * mySetTransaction or myEndTransaction commits. When the task ends or is cancelled, myDestroy
 * clears partial loads, closes the database and hands a message, the data date and a municipality
 * version to the calling activity.
 */
package it.sysaza.infocamp;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtFillDb extends AsyncTask<Void, Void, Void> {

	/**
	 * Current state of the loop in doInBackground; doInBackground resets it on each run together
	 * with fineDo.
	 */
	private static int statoDo;
	// Valori di errorCode
	/* 0: success
	 * 1: server error
	 * 2: cancelled while querying the server
	 * 11: error while filling the database
	 * 12: cancelled activity
	 */
	private int errorCode;
	private Context context;
	private Resources res;
	private DatabaseUtils.InsertHelper iHelpAree, iHelpComuni;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private int idxf_ID, idxfNazione, idxfRegione, idxfProvincia, idxfComune, idxfVia, idxfNome,
		idxfDescrizione, idxfWeb, idxfTelefono, idxfEmail, idxfTipo, idxfCaratteristiche,
		idxfPosizione,idxfApertura, idxfLat, idxfLng, idxfPrezzoPiazzola, idxfPrezzoAdulto,
		idxfPrezzoBambino, idxfDataVerifica, idxfFoto, idxfRating;
	/**
	 * Stays null unless state 42 parses at least one object, so on server error code 1 the caller
	 * receives null.
	 */
	private String dataDati = null;
	private static boolean fineDo;
	private boolean updateComuni = false;
	protected static final String charset = "UTF-8";
	private int verDbComuniRemota;
	private int verDbComuniLocale;
	private static String remoteDbName;
	private String language;
	/**
	 * Base URL with a trailing slash; every request path is appended to it, and state 12 may
	 * replace it.
	 */
	private String newUrl = "https://www.data-host.example/data/app/";
	
	/**
	 * The context must be an AcAggiornamentoDati, because myDestroy casts it to report the result;
	 * verDbComuniLocale is compared with the server's version to decide whether comuni is
	 * reloaded.
	 */
	public AtFillDb(Context context, String newLingua, int verDbComuniLocale) {
		this.context = context;
		res = context.getResources();
		language = newLingua;
		this.verDbComuniLocale = verDbComuniLocale;
	}
	
  /**
   * Runs on the UI thread before doInBackground; the helpers opened here are closed by
   * myEndTransaction, the database by myDestroy.
   */
  @Override
  protected void onPreExecute() {

		remoteDbName = new String();
  	dbHelper = new DatabaseHelper(context);
  	db = dbHelper.getWritableDatabase();
  	iHelpAree = new DatabaseUtils.InsertHelper(db,"aree");
  	iHelpComuni = new DatabaseUtils.InsertHelper(db,"comuni");
  }
    
	/**
	 * Commits the open transaction, if any, but leaves the insert helpers open so the comuni load
	 * can still use them.
	 */
	private void mySetTransaction() {
    try {
	    if (db.inTransaction()) {
	  	  db.setTransactionSuccessful();
	  	  db.endTransaction();
	    } 
    } 
    catch (IllegalStateException e) {}
	}
	
	/**
	 * Same commit as mySetTransaction, then closes both insert helpers; it is called on every exit
	 * from states 51 and 151 and at state 1000, so nothing may insert afterwards.
	 */
	private void myEndTransaction() {
    try {
	    if (db.inTransaction()) {
	  	  db.setTransactionSuccessful();
	  	  db.endTransaction();
	    } 
    } 
    catch (IllegalStateException e) {}
    iHelpAree.close();
    iHelpComuni.close();
	}
	
	@Override
  protected Void doInBackground(Void... params) {
  
  	statoDo = 10;
  	statoDo = 40;
  	fineDo = false;
  	errorCode = 0;
  	// One client and one request object serve every call; only the URI changes between states.
  	HttpClient httpClient = new DefaultHttpClient();
  	HttpPost httpPost = new HttpPost();
  	 
  	// Shared read buffer, emptied after each response so the next page starts clean.
  	StringBuilder sb = new StringBuilder();
  	String jsonString = "";
  	InputStream is = null;
  	
		// State machine: 10-12 server list, 40-42 data info, 50-51 areas,
		// 150-151 municipalities, 1000 end
		while (errorCode == 0 && ! fineDo) {
	  	switch (statoDo) {
	  	case 10: try {
				httpPost.setURI(new URI("https://www.list-host.example/app/server_list.php"));
		  	is = httpClient.execute(httpPost).getEntity().getContent(); 
		  	statoDo++;
	  	} 
	  	catch (Exception e) {
	  		// Any failure in the server-list steps falls back to state 40 with the current newUrl
	  		// instead of ending the task.
	  		statoDo = 40;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        break;
			}
	  	break;
	  	
	  case 11: try {
	  	  BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
	  	  String line = null;
	  	  while ((line = reader.readLine()) != null) {
	  	    sb.append(line + "\n");
	  	  }
	  	  reader.close();
	  	  is.close();
	  	  jsonString = sb.toString();
	  	  sb.delete(0, sb.length());
	  	  statoDo++;
	  	} 
	  	catch (Exception e) {
	  		statoDo = 40;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        break;
			}
	  	break;

	  case 12: try {
			  JSONArray jsonArray = new JSONArray(jsonString);
			  int priorita;
			  for (int i = 0; i < jsonArray.length(); i++) {
			    JSONObject jObj = jsonArray.getJSONObject(i);
		      priorita = jObj.getInt("priorita");
		      // Each entry overwrites newUrl and the loop stops at the first with priorita 0; with
		      // entries of priorita 2, 0, 1 the second link is used, with none at 0 the last one
		      // stays, and an empty array leaves newUrl unchanged.
		      newUrl = jObj.getString("link") + "/";
		      if (priorita == 0) break;
			  }
	  	  statoDo = 40;
	  	} 
	  	catch (JSONException e) {
	  		statoDo = 40;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        break;
			}
	  	break;
	  	
	  case 40: try {
	  		// Request shape is tot_rec.php?ver=V&lng=L, with V the helper's database version and L
	  		// the language given to the constructor.
	  		String query = newUrl + "tot_rec.php?ver=" + dbHelper.getVersion()
	  			+ "&lng=" + language;
	  		httpPost.setURI(new URI(query));
		  	is = httpClient.execute(httpPost).getEntity().getContent(); 
	  	}
	  	catch (Exception e) {
        errorCode = 1;
        fineDo = true;
        break;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        fineDo = true;
        break;
			}
			statoDo++;
	  	break;
	  	
	  case 41: try {
	  	  BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
	  	  String line = null;
	  	  while ((line = reader.readLine()) != null) {
	  	    sb.append(line + "\n");
	  	  }
	  	  reader.close();
	  	  is.close();
	  	  jsonString = sb.toString();
	  	  sb.delete(0, sb.length());
	  	}
	  	catch (Exception e) {
        errorCode = 1;
        fineDo = true;
        break;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        fineDo = true;
        break;
			}
			statoDo++;
	  	break;
	  	
	  case 42: try {
			  JSONArray jsonArray = new JSONArray(jsonString);
			  for (int i = 0; i < jsonArray.length(); i++) {
			    JSONObject jObj = jsonArray.getJSONObject(i);
			    // With several objects the last one wins; an empty array leaves dataDati null and
			    // verDbComuniRemota at 0, so comuni is reloaded unless the local version is also
			    // 0.
			    dataDati = jObj.getString("dt");
			    verDbComuniRemota = jObj.getInt("vc");
			    // A missing dbName is not an error: the empty string makes states 51 and 151 omit
			    // the db parameter.
			    try {remoteDbName = jObj.getString("dbName");} catch (JSONException e) {
			    	remoteDbName = new String();}
			  }
			}
	  	catch (JSONException e) {
        errorCode = 1;
        fineDo = true;
        break;
	  	}
			if (isCancelled()) {
        errorCode = 2;
        fineDo = true;
        break;
			}
			statoDo = 50;
	  	break;
	  	
	  case 50: try {
	  		// The delete runs before the transaction begins, so old rows are gone even if the
	  		// download later fails.
	  		db.execSQL("delete from aree");
	  		db.beginTransaction();
	  	}
	  	catch (Exception e) {
	  		errorCode = 11;
	  		break;
	  	}
			statoDo++;
	  	break;

	  case 51: idxf_ID = iHelpAree.getColumnIndex("_id");
		  	idxfNazione = iHelpAree.getColumnIndex("nazione");
		  	idxfRegione = iHelpAree.getColumnIndex("regione");
		  	idxfProvincia = iHelpAree.getColumnIndex("provincia");
		  	idxfComune = iHelpAree.getColumnIndex("comune");
		  	idxfVia = iHelpAree.getColumnIndex("via");
		  	idxfNome = iHelpAree.getColumnIndex("nome");
		  	idxfDescrizione = iHelpAree.getColumnIndex("descrizione");
		  	idxfWeb = iHelpAree.getColumnIndex("web");
		  	idxfTelefono = iHelpAree.getColumnIndex("telefono");
		  	idxfEmail = iHelpAree.getColumnIndex("email");
		  	idxfTipo = iHelpAree.getColumnIndex("tipo");
		  	idxfCaratteristiche = iHelpAree.getColumnIndex("caratteristiche");
		  	idxfPosizione = iHelpAree.getColumnIndex("posizione");
		  	idxfApertura = iHelpAree.getColumnIndex("apertura");
		  	idxfLat = iHelpAree.getColumnIndex("lat_e6");
		  	idxfLng = iHelpAree.getColumnIndex("lng_e6");
		  	idxfPrezzoPiazzola = iHelpAree.getColumnIndex("p_piazzola");
		  	idxfPrezzoAdulto = iHelpAree.getColumnIndex("p_adulto");
		  	idxfPrezzoBambino = iHelpAree.getColumnIndex("p_bambino");
		  	idxfDataVerifica = iHelpAree.getColumnIndex("data_ver");
		  	idxfFoto = iHelpAree.getColumnIndex("foto");
		  	idxfRating = iHelpAree.getColumnIndex("punteggio");
	  	// numPage is scoped to the whole switch, so state 151 reuses it after resetting it to 0.
	  	int numPage = 0;
	  	while (statoDo == 51) {
				if (isCancelled()) {
          errorCode = 12;
          myEndTransaction();
          return null;
				}
	  		try {
		  		final StringBuilder query = new StringBuilder();
		  		query.append("?ver=" + dbHelper.getVersion());
		  		query.append("&lng=" + language);
		  		query.append("&pag=" + numPage);
		  		if (remoteDbName.length() != 0) query.append("&db="+remoteDbName);
		  		numPage++;
		  		httpPost.setURI(new URI(newUrl + "camp.php" + query.toString()));
			  	is = httpClient.execute(httpPost).getEntity().getContent(); 
			  	
		  	  BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
		  	  String line = null;
		  	  while ((line = reader.readLine()) != null) {
		  	    sb.append(line + "\n");
		  	  }
		  	  reader.close();
		  	  is.close();
		  	  jsonString = sb.toString();
		  	  sb.delete(0, sb.length());
				} 
		  	catch (Exception e) {
	        errorCode = 11;
	        myEndTransaction();
	        return null;
		  	}
				try {
				  JSONArray jsonArray = new JSONArray(jsonString);
				  for (int i = 0; i < jsonArray.length(); i++) {
						if (isCancelled()) {
			        errorCode = 12;
			        myEndTransaction();
			        return null;
						}
				    JSONObject jObj = jsonArray.getJSONObject(i);
				    // Only a page whose first object has r equal to FINE ends the load; a page
				    // with an empty array inserts nothing and the next page is requested. The
				    // first object of every page must carry r, or the JSONException gives code 11.
				    if (i == 0 && jObj.getString("r").equals("FINE")) {
				    	statoDo = 150;
				    	// Commits aree before state 150 opens the comuni transaction.
				    	mySetTransaction();
				    	// Leaves the for loop; statoDo is now 150, so the while ends and the outer
				    	// loop goes on to state 150.
				    	break;
				    }
				    iHelpAree.prepareForInsert();
				    iHelpAree.bind(idxf_ID, jObj.getInt("id"));
				    iHelpAree.bind(idxfNazione, jObj.getString("n"));
				    iHelpAree.bind(idxfRegione, jObj.getString("r"));
				    iHelpAree.bind(idxfProvincia, jObj.getString("p"));
				    iHelpAree.bind(idxfComune, jObj.getString("c"));
				    iHelpAree.bind(idxfVia, jObj.getString("v"));
				    iHelpAree.bind(idxfNome, jObj.getString("no"));
				    iHelpAree.bind(idxfDescrizione, jObj.getString("d"));
				    iHelpAree.bind(idxfWeb, jObj.getString("w"));
				    iHelpAree.bind(idxfTelefono, jObj.getString("te"));
				    iHelpAree.bind(idxfEmail, jObj.getString("e"));
				    iHelpAree.bind(idxfTipo, jObj.getInt("t"));
				    iHelpAree.bind(idxfCaratteristiche, jObj.getInt("ca"));
				    iHelpAree.bind(idxfPosizione, jObj.getInt("po"));
				    iHelpAree.bind(idxfApertura, jObj.getInt("a"));
				    // Integer division truncates: a lat of 451234567 is stored as 45123456; any
				    // missing key throws and aborts with code 11.
				    iHelpAree.bind(idxfLat, jObj.getInt("lat")/10);
				    iHelpAree.bind(idxfLng, jObj.getInt("lon")/10);
				    iHelpAree.bind(idxfPrezzoPiazzola, jObj.getDouble("pp"));
				    iHelpAree.bind(idxfPrezzoAdulto, jObj.getDouble("pa"));
				    iHelpAree.bind(idxfPrezzoBambino, jObj.getDouble("pb"));
				    iHelpAree.bind(idxfDataVerifica, jObj.getString("dv"));
				    iHelpAree.bind(idxfFoto, jObj.getString("f"));
				    iHelpAree.bind(idxfRating, jObj.getDouble("ra"));
				    iHelpAree.execute();
				  }
				}
		  	catch (JSONException e) {
	        errorCode = 11;
	        System.out.println("Eccezione JSON="+e);
	        myEndTransaction();
	        return null;
		  	}
	  	}
	  	break;
			
	  case 100: break;
	  
	  // Example: local 3 and remote 5 start a full comuni reload; equal versions skip straight to
	  // state 1000.
	  case 150: if (verDbComuniLocale != verDbComuniRemota) {
	  		updateComuni=true;
		  	try {
		  		db.execSQL("delete from comuni");
		  		db.beginTransaction();
		  	}
		  	catch (Exception e) {
		  		errorCode = 11;
		  		break;
		  	}
				// No break here: control falls through into case 151 in the same pass.
				statoDo++;
	  	} 
	  	else {
	  		statoDo = 1000;
	  		break;
	  	}
	  	
	  case 151: {
	  	// Reuses the aree index fields for the comuni table, which is allowed because the aree
	  	// load has already finished.
	  	idxfComune = iHelpComuni.getColumnIndex("comune");
	  	idxfLat = iHelpComuni.getColumnIndex("lat_e6");
	  	idxfLng = iHelpComuni.getColumnIndex("lng_e6");
	  	numPage = 0;
	  	while (statoDo == 151) {
				if (isCancelled()) {
          errorCode = 12;
          myEndTransaction();
          return null;
				}
	  		try {
		  		final StringBuilder query = new StringBuilder();
		  		query.append("?pag=" + numPage);
		  		if (remoteDbName.length() != 0) query.append("&db="+remoteDbName);
		  		numPage++;
		  		httpPost.setURI(new URI(newUrl + "comuni.php" + query.toString()));
			  	is = httpClient.execute(httpPost).getEntity().getContent(); 
			  	
		  	  BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
		  	  String line = null;
		  	  while ((line = reader.readLine()) != null) {
		  	    sb.append(line + "\n");
		  	  }
		  	  reader.close();
		  	  is.close();
		  	  jsonString = sb.toString();
		  	  sb.delete(0, sb.length());
				} 
		  	catch (Exception e) {
	        errorCode = 11;
	        myEndTransaction();
	        return null;
		  	}
				try {
				  JSONArray jsonArray = new JSONArray(jsonString);
				  for (int i = 0; i < jsonArray.length(); i++) {
						if (isCancelled()) {
			        errorCode = 12;
			        myEndTransaction();
			        return null;
						}
				    JSONObject jObj = jsonArray.getJSONObject(i);
				    if (i == 0 && jObj.getString("c").equals("FINE")) {
				    	statoDo = 1000;
				    	// Cleared after a complete load, so myDestroy deletes comuni only when a
				    	// reload stopped partway.
				    	updateComuni=false;
				    	break;
				    }
				    iHelpComuni.prepareForInsert();
				    iHelpComuni.bind(idxfComune, jObj.getString("c"));
				    iHelpComuni.bind(idxfLat, jObj.getInt("lat")/10);
				    iHelpComuni.bind(idxfLng, jObj.getInt("lon")/10);
				    iHelpComuni.execute();
				  }
				}
		  	catch (JSONException e) {
	        errorCode = 11;
	        myEndTransaction();
	        return null;
		  	}
	  	}
	  	break;
	  }
 	  // Commits the comuni transaction, or nothing if comuni was skipped, and closes the helpers
 	  // before the loop ends.
 	  case 1000: myEndTransaction();
    	  		 fineDo = true;
	  }
	}
	return null;
  }
  
  protected void onProgressUpdate(Void progress){
  }

  @Override
  protected void onPostExecute(Void result) {
  	// Runs on the UI thread only when the task was not cancelled; onCancelled covers the other
  	// case.
  	myDestroy(); 
  }
  
  @Override
  protected void onCancelled() {
  	// AsyncTask calls onCancelled instead of onPostExecute after a cancel. This makes myDestroy
  	// run once; the code set by doInBackground stays (2 keeps the data), otherwise it is 12.
  	if (errorCode == 0) errorCode = 12;
  	myDestroy();
  }
  
  private void myDestroy() {
    
  	// Codes 11 and 12 mean the tables may hold a partial load, so the areas are cleared, along
  	// with the municipalities when they were being reloaded. Codes 1 and 2 keep the existing data.
  	// On any error the municipalities were not replaced, so they keep the local version.
  	if (errorCode != 0) verDbComuniRemota = verDbComuniLocale;
  	// Codes 1 and 2 stop before any table is touched, so only 11 and 12 need this cleanup.
  	if (errorCode >= 11) {
    	try {
        db.execSQL("delete from aree");
        if (updateComuni) { 
        	db.execSQL("delete from comuni");
        	// The table is now empty, so the caller gets 0 instead of the local version; for
        	// example, local 3 and remote 5 failing midway report 0.
        	verDbComuniRemota = 0;
        }
    	}
    	catch (Exception e) {}
  	}
  	
  	db.close();
  	dbHelper.close();

  	// Code 0 keeps the success message; each other known code picks its own string.
  	String descrErrore = res.getString(R.string.completato_con_successo);
  	switch (errorCode) {
    	case 1: descrErrore = res.getString(R.string.err_fill_db_1); break;
    	case 2: descrErrore = res.getString(R.string.err_fill_db_2); break;
    	case 11: descrErrore = res.getString(R.string.err_fill_db_11); break;
    	case 12: descrErrore = res.getString(R.string.err_fill_db_12); break;
    }
  	
  	// Runs on the UI thread, so the activity is called directly; a context of any other type
  	// throws ClassCastException.
  	AcAggiornamentoDati activity = (AcAggiornamentoDati) this.context;
  	activity.FillDbEnded(descrErrore,dataDati, verDbComuniRemota);
	}
}
