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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the regions of one country with the number of campsites in each; tapping a region opens
 * AcSelezioneProvince for it. The country comes from the "nazione" extra.
 */
public class AcSelezioneRegioni extends Activity {
	
	private Context context;
	private Resources res;
	private TextView nRecTV;
	private ListView lv;
	private SimpleCursorAdapter adapter;
	private Cursor cursor;
	private String nazione;
	private Animation filterFlash;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (Main.dbHelper==null){
	    	// Calling finish() inside onCreate skips onStart and onResume, so the views that
	    	// init() would have set are never used while still null.
	    	finish();		// chiude l'activity se e' stata avviata senza passare dal Main e si trova 
	    }					// in esecuzione in Background dopo essere stata ripristinata dal sistema Android 
	    else{
	    	init();
	    }
	}

    private void init(){
		context = this;
		res = getResources();
		
		setContentView(R.layout.liste_selezione);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);			// cosi' appare l'icona per tornare indietro
		
		nRecTV = (TextView) findViewById(R.id.list_tv_num_rec);
        lv = (ListView) findViewById(R.id.list_selezione);
        
        Intent myIntent = getIntent();
        nazione = myIntent.getStringExtra("nazione");
	    
 		// Opacity swings from 0.5 to 1 in 1000 ms and back, so one full pulse lasts 2 seconds and
 		// repeats until clearAnimation().
 		filterFlash = new AlphaAnimation(0.5f, 1.0f);		// animazione che rende "lampeggiante" il numero dei record
 		filterFlash.setDuration(1000); 						// duration - one second
 		filterFlash.setStartOffset(0); 					// start time - no delay
 		filterFlash.setRepeatMode(Animation.REVERSE);
 		filterFlash.setRepeatCount(Animation.INFINITE);
 	}	
 		
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so coming back from AcFiltri reloads the list with the new
		// filters.
		if (Main.onLine){
			AtOnLine onLine = new AtOnLine(this,getClass().getSimpleName());		// se i dati sono "online"
			onLine.execute("get_rp.php?nazione="+nazione+AcFiltri.getQueryOnLine());																							// scarica quelli aggiornati
		}else{																	
			visualizzaLista();													// se non sono "online" visualizza quelli sul telefono
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void visualizzaLista(){		// creata perche' chiamata dal onResume e dal onPostExecute di AtOnLine
		lv.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		    	Intent intent = new Intent(context, AcSelezioneProvince.class);
    			// Column 1 must be regione in both queries below, otherwise the wrong value is
    			// passed as the "regione" extra.
    			Cursor curItem = (Cursor) adapter.getItem(pos);
				intent.putExtra("nazione",nazione);
    			intent.putExtra("regione",curItem.getString(1));
    			startActivity(intent);
		    }
		});
  
        String[] args = {nazione};		// crea l'adapter per la lista visualizzata
        Main.db = Main.dbHelper.getWritableDatabase();
        if (Main.onLine){
			// SimpleCursorAdapter needs an _id column, so both queries keep _id in the SELECT.
			cursor = Main.db.rawQuery("SELECT _id,regione,rec_cnt FROM aree_online WHERE nazione = ? ORDER BY regione", args);
        }else{
        	// One row per region; rec_cnt counts the rows of that region matching the same WHERE
        	// as the total below, so the row counts add up to the header figure.
        	cursor = Main.db.rawQuery("SELECT DISTINCT _id,regione,COUNT (*) AS rec_cnt FROM " + Main.dbTable +" WHERE nazione = ? "+ AcFiltri.getQuery() +" GROUP BY regione ORDER BY regione", args);
        }
        // The activity closes managed cursors with its own lifecycle; each reload registers one
        // more.
        startManagingCursor(cursor);
		adapter = new SimpleCursorAdapter(this, R.layout.listrow_nome_reccnt, cursor, new String[] {
		    "regione","rec_cnt" }, new int[] { R.id.lv_nome,R.id.lv_reccnt });	
		lv.setAdapter(adapter);
		
        if (Main.onLine){
        	// Online, the total comes from the download instead of counting local rows.
        	nRecTV.setText(nazione+" - " + AtOnLine.recCnt + " " +res.getString(R.string.strutture));  // se i dati sono "online" imposta il num.record in base al risultato di AtOnLine
        }else{
			Cursor cur = Main.db.rawQuery("SELECT COUNT(*) FROM " + Main.dbTable +" WHERE nazione = ? " + AcFiltri.getQuery(), args);
	 		// COUNT(*) without GROUP BY always returns exactly one row, holding 0 when nothing
	 		// matches, so moveToNext always lands on it.
	 		cur.moveToNext();
			nRecTV.setText(nazione+" - " +cur.getString(0) +" "+res.getString(R.string.strutture)); 
			cur.close();
    	}

		if (AcFiltri.isActive()){				// se i filtri sono attivati fa lampeggiare il TextView e mostra la scritta FILTRI_ATTIVATI
			nRecTV.startAnimation(filterFlash);
			getActionBar().setSubtitle(R.string.FILTRI_ATTIVATI);			// viene mostrata come "subtitle" 
		}else{
			// Clearing both here stops the flashing and the subtitle once the filters are reset.
			nRecTV.clearAnimation();
			getActionBar().setSubtitle(null);
		}
	}
	
	private void visualizzaMappa(){
		String query;
		String[] args = {nazione};	
		if (Main.onLine){
			query = "SELECT _id,tipo,lat_e6,lng_e6,apertura FROM " + Main.dbTable ;
		}else{
			query = "SELECT _id,tipo,lat_e6,lng_e6,apertura FROM " + Main.dbTable + " WHERE nazione = ? " + AcFiltri.getQuery() + " ORDER BY regione,provincia,comune";
		}

		new ScegliMappa(context,Utility.LAT_E6_ROMA,Utility.LNG_E6_ROMA,query,args,Utility.ZOOM_NAZIONE,true,"get_marker.php?nazione="+nazione+AcFiltri.getQueryOnLine());
	}
		
	/* INIZIO gestione pulsanti sull'Action Bar */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_activity_action, menu);
	    return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    	case android.R.id.home:						// Responds to "Home"
	        onBackPressed();
	        return true;
    	case R.id.abMap:							// visualizza la mappa
	        visualizzaMappa();
	        return true;
	    case R.id.action_filtri:					// visualizza la pagina dei filtri
	        Intent apriFiltri = new Intent(context, AcFiltri.class);
    		startActivity(apriFiltri);
	        return true;
	    case R.id.action_filtri_off:				// cancella l'impostazioni da tutti i filtri
	    	AcFiltri.reset();						// ripristina i filtri ai valori predefiniti
	    	// Calling onResume directly repeats the download or the local query with the reset
	    	// filters.
	    	onResume();								// ricarica la Lista
	        return true;
		default:
			return super.onOptionsItemSelected(item);
	    }
	}
	/* FINE gestione dei pulsanti sull'Action Bar */
}
