/*
 * Lists the provinces of one region, given by the nazione and regione extras, each with its
 * structure count. Offline, onResume calls visualizzaLista, which groups the local table by
 * province with the AcFiltri clause applied; online, onResume sends AtOnLine a get_rp.php request,
 * and when visualizzaLista runs with Main.onLine set it reads the aree_online table. Tapping a
 * province stores it in provincia, then either requests that province's list online or fills the
 * extras for AcListaCs in intentElencoAree. The map action centres on the region in
 * visualizzaMappa.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

// Activity che visualizza la lista delle province

public class AcSelezioneProvince extends Activity {
	private TextView tvNumRec;
	private ListView lv;
	private Animation filterFlash;
    private SimpleCursorAdapter adapter;
	private String nazione,regione,provincia,queryMappa;
  	private Resources res;
  	
  	private Context context;
  	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (Main.dbHelper == null) finish(); else init(); // il db non esiste si può fare quasi nulla...
		}
		
	@Override
		protected void onResume() {
			super.onResume();
			if (Main.onLine) {
				 // Online, nothing is drawn here; the request carries the region and the online
				 // filter parameters.
				 new AtOnLine(this,this.getClass().getSimpleName()).execute("get_rp.php?regione="+regione+AcFiltri.getQueryOnLine());	
			}
			else visualizzaLista(); // Online e' uscito si riprecariamo la lista
		}
	
  private void init() {

	   context=this;						
   	   res=this.getResources();
	   setContentView(R.layout.liste_selezione);	
	   getActionBar().setHomeButtonEnabled(true);
	   getActionBar().setDisplayHomeAsUpEnabled(true);
	   
	 	Intent recInt = getIntent();
	   	nazione=recInt.getStringExtra("nazione");
	   	regione=recInt.getStringExtra("regione");
	   	provincia = new String();
	   	
	    // Preparo per il lampeggio se attivi filtri
	    filterFlash = new AlphaAnimation(0.5f, 1.0f);
	    filterFlash.setDuration(1000); // duration - one second
	    filterFlash.setStartOffset(0); // do not delay
	    filterFlash.setRepeatMode(Animation.REVERSE);
	    filterFlash.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
  }
	
  protected void visualizzaLista() {
	  tvNumRec = (TextView) findViewById(R.id.list_tv_num_rec);
	  lv =(ListView)findViewById(R.id.list_selezione);
	  String queryString;
	  // Every query here binds nazione and then regione to its two placeholders, in that order.
	  String[] SQLWhereValues=new String[]{nazione,regione};
	  
	 if (!Main.onLine) {
		 // The filter clause sits inside WHERE before GROUP BY, so each province count already
		 // leaves out filtered structures; provincia and rec_cnt fill the two fields of each row.
		 queryString="SELECT DISTINCT _id,provincia,COUNT (*) AS rec_cnt FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? "+AcFiltri.getQuery()+" GROUP BY provincia ORDER BY provincia";
		 queryMappa="SELECT _id,tipo,lat_e6,lng_e6,apertura FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? "+AcFiltri.getQuery()+" ORDER BY provincia,comune";
	 }
		else	{
			// Online, the map query has no WHERE clause and the list reads rec_cnt from
			// aree_online as stored.
			queryMappa="SELECT _id,tipo,lat_e6,lng_e6,apertura FROM "+Main.dbTable;
			queryString ="SELECT _id,provincia,rec_cnt FROM aree_online WHERE nazione = ? AND regione = ? ORDER BY provincia";
			 
		}
	 
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
					// The adapter item is the cursor moved to the tapped row, so provincia is read
					// from that row.
					Cursor cursor = (Cursor) adapter.getItem(position);
					provincia=cursor.getString(cursor.getColumnIndex("provincia"));
					if (Main.onLine) {
						// Online, the tapped province's list is requested from get_list.php with
						// the description language code, passing AtOnLine an extra argument of 1.
						new AtOnLine(context,context.getClass().getSimpleName(),1).execute("get_list.php?regione="+regione+"&"+"provincia="+provincia+"&lingua="+Utility.getDescLanguageCode());	
					} else intentElencoAree();
					}
				});
 	    	  	
 	Main.db = Main.dbHelper.getWritableDatabase();
 	Cursor cursor = Main.db.rawQuery(queryString, SQLWhereValues); 
 	startManagingCursor(cursor);
 	adapter = new SimpleCursorAdapter(this,R.layout.listrow_nome_reccnt,cursor, new String[] {"provincia","rec_cnt"},
 	 	 	 	 	 	 	 	new int[] { R.id.lv_nome,R.id.lv_reccnt });		
	lv.setAdapter(adapter);
 	if (Main.onLine){
		// Online, the header total comes from AtOnLine.recCnt, not from a query.
		tvNumRec.setText(regione.toUpperCase()+" - "+AtOnLine.recCnt+" "+res.getString(R.string.strutture)); 			 
 	} else {	
		// Conta le strutture della regione applicando i filtri attivi
 		Cursor c = Main.db.rawQuery("SELECT count (*) FROM "+Main.dbTable+ " WHERE nazione = ? AND regione = ? "+AcFiltri.getQuery(), SQLWhereValues);
 		c.moveToNext();
 		tvNumRec.setText(regione.toUpperCase()+" - "+c.getString(0)+" "+res.getString(R.string.strutture));
 		c.close();		
 	}
	 	
	 	if (AcFiltri.isActive()){
		tvNumRec.startAnimation(filterFlash);	
		getActionBar().setSubtitle(R.string.FILTRI_ATTIVATI);		
	} else {
		tvNumRec.clearAnimation();
	    getActionBar().setSubtitle(null);		
	}
  } // VisualizzaLista
	
	
	/**
	 * Fills the AcListaCs extras for the chosen province, whose three placeholders take nazione,
	 * regione and provincia in order. The list query ends in ORDER BY comune with no filter
	 * clause, so AcListaCs can splice the active filters in before that ORDER BY.
	 */
	protected void intentElencoAree(){
  			Main.db = Main.dbHelper.getWritableDatabase();	  	  

   			Intent intent = new Intent(this, AcListaCs.class);

   			String[] SQLWhereValues = new String[] {nazione,regione,provincia};

   			intent.putExtra("queryArgs", SQLWhereValues);			
   			intent.putExtra("query","SELECT _id,nome,comune,tipo,posizione,caratteristiche,p_piazzola,p_adulto,p_bambino,via,punteggio FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? AND provincia = ? ORDER BY comune");
   			intent.putExtra("getListPar","?regione="+regione+"&provincia="+provincia);

   			intent.putExtra("queryMappa","SELECT _id,tipo,lat_e6,lng_e6,apertura FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? AND provincia = ? ORDER BY comune");
   			intent.putExtra("titolo", regione.toUpperCase()+" - "+provincia); 
   			// Posizione di riferimento: il primo record della provincia
   			Cursor c = Main.db.rawQuery("SELECT lat_e6,lng_e6 FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? AND provincia = ? LIMIT 1", SQLWhereValues);
   			c.moveToNext();
   			// Coordinates are read as strings and parsed to int because AcListaCs reads the centre
   			// with getIntExtra.
   			intent.putExtra("c_lat_e6", Integer.parseInt(c.getString(0)));
   			intent.putExtra("c_lng_e6", Integer.parseInt(c.getString(1)));
   			// The list opens with its distance flag off.
   			intent.putExtra("campo_distanza",false);
   			c.close();

   				startActivity(intent);					
			}
	

 	/**
 	 * Opens the map centred on the first region record whose coordinates are both non-zero (without
 	 * one, on the centre of the regions map), at zoom 7. It passes the local map query and the online
 	 * marker URL with the current filters.
 	 */
 	private void visualizzaMappa() {
 		String[] SQLWhereValues = new String[]{nazione,regione};
		Main.db = Main.dbHelper.getWritableDatabase();

 			// Posizione di riferimento: il primo record della regione con coordinate valide
 			Cursor cursor = Main.db.rawQuery("SELECT lat_e6,lng_e6 FROM "+Main.dbTable+" WHERE nazione = ? AND regione = ? AND lat_e6 != 0 AND lng_e6 != 0 LIMIT 1", SQLWhereValues);
 			// Senza coordinate nella regione la mappa si centra come quella delle regioni
 			int lat = Utility.LAT_E6_ROMA, lng = Utility.LNG_E6_ROMA;
 			if (cursor.moveToNext()) {
 				lat = cursor.getInt(0);
 				lng = cursor.getInt(1);
 			}
 			cursor.close();
 			
 			// The online marker URL carries the same region and filter parameters as the onResume
 			// request.
 			new ScegliMappa(context,lat,lng,queryMappa, SQLWhereValues, Utility.ZOOM_REGIONE,true,"get_marker.php?regione="+regione+AcFiltri.getQueryOnLine());	
 	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	   MenuInflater inflater = getMenuInflater();
    	   inflater.inflate(R.menu.list_activity_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
  
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	          case android.R.id.home:
	          	onBackPressed();
	              return true;
	          case R.id.abMap:
	        	visualizzaMappa();
	          	return true;
	          case R.id.action_filtri:
	          	// La lista viene aggiornata da onResume al ritorno dai filtri
	          	startActivity(new Intent(context, AcFiltri.class));
	          	return true;
	          case R.id.action_filtri_off:
	        	// Clears the filters and reruns onResume, which either reloads online or redraws
	        	// the local list.
	        	AcFiltri.reset();
	        	onResume();
	  			return true;
	          default:
	              return super.onOptionsItemSelected(item);
	      }
	  }
  	
 
} //class
