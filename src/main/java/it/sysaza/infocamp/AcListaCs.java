/*
 * Lists structures from a raw SQL query and its arguments passed as intent extras, together with a
 * title, a map query, a map centre and zoom, and a distance flag. init reads the extras once;
 * onResume rebuilds the list every time, splicing the active AcFiltri clause in before the query's
 * ORDER BY, so coming back from the filter screen or switching filters off refreshes it. Tapping a
 * row opens AcDettaglioCs for that id, after a short progress dialog when online. The map action
 * hands the filtered map query to ScegliMappa.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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

// Activity che visualizza la lista delle Aree

public class AcListaCs extends Activity {
	private ListView lv;
	private TextView tv;
	private Animation filterFlash;
  	private Context context;
  	private String query,queryMappa,titolo;
  	private String[] queryArgs;
  	private SimpleCursorAdapter adapter;
  	private Resources res;
	/**
	 * Static, so the position of the last tapped row outlives the trip to the detail screen and is
	 * restored on resume; init sets it back to 0 whenever a list is opened.
	 */
	private static int lastListPosition;
	/**
	 * Static copy of the tapped row id, read by the delayed runnable after the click listener has
	 * returned.
	 */
	private static long selectedId;
    private boolean distanza;
    private int c_lat_e6,c_lng_e6,zoom;
	private ProgressDialog dialog;
	  	  	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without a database helper the activity finishes at once and init is skipped.
			if (Main.dbHelper == null) finish(); else init(); // il db non esiste si può fare quasi nulla...
		}
		
	@Override
		protected void onResume() {
			super.onResume();
			visualizzaLista();
		
		}

	/**
	 * Inserts the AcFiltri clause just before the last ORDER BY when filters are active: for
	 * "SELECT ... WHERE provincia = ? ORDER BY comune" and clause C the result is "SELECT ...
	 * WHERE provincia = ? C ORDER BY comune". With filters off, or with ORDER BY at position 0,
	 * the query is returned unchanged.
	 */
	private String getQueryWithFilter(String q){
		StringBuilder query = new StringBuilder("");
		int cp = q.lastIndexOf("ORDER BY");
		if (cp==0 || !AcFiltri.isActive()) query.append(q); else {
			query.append(q.substring(0,cp));
			query.append(AcFiltri.getQuery());
			query.append(" ");
			query.append(q.substring(cp, q.length()));
		}
		
		return query.toString();
		
	}
	
  protected void visualizzaLista() {
	tv=(TextView) findViewById(R.id.list_tv_num_rec);
	lv=(ListView)findViewById(R.id.list_selezione);			

 	Main.db = Main.dbHelper.getWritableDatabase();
 	// The query runs again on each resume; startManagingCursor ties the new cursor to the
 	// activity's lifecycle.
 	Cursor cursor = Main.db.rawQuery(getQueryWithFilter(query), queryArgs); 
 	startManagingCursor(cursor);
 	adapter = new SimpleCursorAdapter_ListaCs(this,cursor,distanza); 
	lv.setAdapter(adapter);
	// Scrolls to the row last tapped, or to the top after init.
	lv.setSelection(lastListPosition);
	
	tv.setText( titolo + " - "+cursor.getCount()+" "+res.getString(R.string.strutture));	
	 	
	// Active filters make the count label pulse and set the subtitle; otherwise both are cleared,
	// so a resume after a reset shows the plain state.
	if (AcFiltri.isActive()){
		tv.startAnimation(filterFlash);	
		getActionBar().setSubtitle(R.string.FILTRI_ATTIVATI);		
	} else {
		tv.clearAnimation();
	    getActionBar().setSubtitle(null);		
	}
		
	
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
					lastListPosition=position;
					selectedId=id;

					// Online, the progress dialog stays up for Utility.ONLINE_DELAY milliseconds
					// before the detail opens with the static selectedId; offline the detail opens
					// at once with the row id.
					if (Main.onLine){
						dialog.show();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() { public void run() {
							dialog.hide();
    						Intent intent = new Intent(context, AcDettaglioCs.class);			
    						intent.putExtra("id", selectedId);
    						startActivity(intent);
						}}, Utility.ONLINE_DELAY); // attendo che il messaggio sia letto

					} else{

						Intent intent = new Intent(view.getContext(), AcDettaglioCs.class);			
						intent.putExtra("id", id);
						startActivity(intent);
					}
				}
			});
  }
	
  private void init() {
   	
	   context=this;						
   	   res=this.getResources();
	   setContentView(R.layout.liste_selezione);	
	   getActionBar().setHomeButtonEnabled(true);
	   getActionBar().setDisplayHomeAsUpEnabled(true);	   
	
	   	//ottieni gli extra e li rinomina x sapere che sono gli extra della lista
	   	Intent recint = getIntent();
	   	queryArgs=recint.getStringArrayExtra("queryArgs");
	   	query=recint.getStringExtra("query");
	   	queryMappa=recint.getStringExtra("queryMappa");
		titolo= recint.getStringExtra("titolo");
	   	// Missing centre and zoom extras fall back to Utility constants.
	   	c_lat_e6=recint.getIntExtra("c_lat_e6", Utility.LAT_E6_ROMA);
	   	c_lng_e6=recint.getIntExtra("c_lng_e6", Utility.LNG_E6_ROMA);		
	   	zoom=recint.getIntExtra("zoom", Utility.ZOOM_SELEZIONE);
	   	
	   	distanza=recint.getBooleanExtra("campo_distanza", false);
	   	
	    lastListPosition=0; 
	    
	    // Preparo per il lampeggio se attivi filtri
	    filterFlash = new AlphaAnimation(0.5f, 1.0f);
	    filterFlash .setDuration(1000); // duration - one second
	    filterFlash .setStartOffset(0); // do not delay
	    filterFlash .setRepeatMode(Animation.REVERSE);
	    filterFlash .setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
	    
		// Preparo la progressdialog
	    dialog = new ProgressDialog(context);
	    dialog.setMessage(Main.res.getString(R.string.pbar_attendereAggDati));
		dialog.hide();
	    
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
        		// The map gets the map query with the same filter clause spliced in, plus the
        		// centre and zoom from the extras.
        		new ScegliMappa(context, c_lat_e6, c_lng_e6, getQueryWithFilter(queryMappa), queryArgs, zoom, true,"");
            	return true;
            case R.id.action_filtri:
            	// La lista viene aggiornata da onResume al ritorno dai filtri
            	startActivity(new Intent(context, AcFiltri.class));
            	return true;
            case R.id.action_filtri_off:
            	// Clears the filters and calls onResume directly so the list is rebuilt without
            	// them.
            	AcFiltri.reset();
				onResume();
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

} //class
