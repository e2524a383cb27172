/*
 * Lets the user search lodging records by name inside the nation passed in the Intent extra
 * "nazione", then opens AcListaCs with a parameterized LIKE query for both the list and the map.
 * When Main.onLine is false, name suggestions come once from the local aree table. Otherwise,
 * reaching exactly three typed characters starts an AtOnLine request, and asyncSearchEndend
 * rebuilds the suggestions from the temporary aree_online table. init must run before
 * asyncSearchEndend, because the latter relies on acTv and nazione being set.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

public class CercaStruttura extends Activity 
{
	private AutoCompleteTextView 	acTv;
	private ArrayAdapter<String> 	adapter;
	private Context context;
	/**
	 * Text length after the previous edit; comparing it with the new length detects crossing the
	 * three-character boundary in either direction.
	 */
	private int		prevCharCnt;								// numero precedente di caratteri
	private String 	nazione;									// nome della nazione di ricerca
	private String 	struttura;									// nome della struttura da cercare
	
	//*****************************************************************************************************************
	// 	 PRIMA INSTANZIAZIONE ACTIVITY
	//*****************************************************************************************************************
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
   
        // Every query here goes through Main.dbHelper, so without it the activity closes at once.
        if (Main.dbHelper != null)
            init();
        else
        	finish();
    }
	
	//*****************************************************************************************************************
	// INIZIALIZZA VARIABILI STATO
	//*****************************************************************************************************************
	private void init() 
	{
		String[] queryArgs;
		
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);							// toglie la barra del titolo dall'activity
		
		setContentView(R.layout.ricerca_struttura);								// imposto la vista da visualizzare
		    
	    nazione 	= getIntent().getStringExtra("nazione");					// prelevo il nome della nazione su cui cercare
	    queryArgs 	= new String[] {nazione};									// dati per la query
	    acTv 		= (AutoCompleteTextView) findViewById(R.id.ricerca_strutture_autocomplete);
	    adapter 	= new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line);  

		// database offline
	    if (Main.onLine == false)
	    {    	// dati sono in assenza di internet
	    	Main.db 			= Main.dbHelper.getWritableDatabase();				// database ready
	    	
	    	// DISTINCT collapses records sharing a name, so each suggestion appears once; ORDER BY
	    	// keeps the dropdown alphabetical.
	    	Cursor cursor 		= Main.db.rawQuery("SELECT DISTINCT nome FROM aree WHERE nazione = ? ORDER BY nome", queryArgs);
	    	
	    	while (cursor.moveToNext())
	    		adapter.add (cursor.getString(0));
	     
	    	cursor.close();
	    	
	    	acTv.setThreshold(3);						// seleziona suggerimenti con ricerca di almeno 3 caratteri
	    	acTv.setAdapter(adapter);					// imposta l'adapter
	    }
	    else
	    {
	    	// database online
	    	
		    prevCharCnt 		= 0;
			// Adds and clears stop refreshing attached views on their own; online, this adapter is
			// not attached until asyncSearchEndend replaces it.
			adapter.setNotifyOnChange(false);
		    
			acTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
			
			acTv.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(final CharSequence s, final int start,
										  final int before, final int count)
				{		
					// Fires only when the length goes from below 3 to exactly 3. Typing
					// "c","ca","cam" sends one request at "cam"; pasting "camping" into an empty
					// field (0 to 7) sends none, and going from 4 back to 3 sends none.
					if (prevCharCnt < 3 && s.length() == 3)
					{
						// new entry
						new AtOnLine(context, context.getClass().getSimpleName()).execute("get_list.php?nome=" + Uri.encode(acTv.getText().toString()) + "&lingua=" + Utility.getDescLanguageCode());
					}
					else if (prevCharCnt == 3 && s.length() == 2)
					{
						// clear all 
						adapter.clear();
						// Going from 3 down to 2 characters empties and detaches the suggestions,
						// so stale results from the previous prefix never show until the next
						// request.
						adapter.notifyDataSetInvalidated();

						acTv.setAdapter(null);
					}
					
					prevCharCnt = s.length();
				}
			});
	    }
	    
	    findViewById(R.id.ricerca_citta_button_cerca).setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
                struttura = acTv.getText().toString();
	            
	            Main.db = Main.dbHelper.getWritableDatabase();									// database ready

	        	Intent intent = new Intent(context, AcListaCs.class);
	        	
	        	// The two values bind, in order, to the two ? placeholders of both queries below.
	        	// The % on each side makes a substring match, so an empty field yields "%%" and
	        	// lists every record of the nation.
	        	intent.putExtra("queryArgs", new String[] {nazione, "%" + struttura + "%"});	// memorizza nazione e nome
	        	
	        	intent.putExtra("query", "SELECT _id,nome,comune,tipo,posizione,caratteristiche,p_piazzola,p_adulto,p_bambino,via,punteggio" +
	        			 				 " FROM " + Main.dbTable+" WHERE nazione = ? AND nome like ? ORDER BY regione,provincia,comune,nome");
	        	
	        	intent.putExtra("queryMappa", "SELECT _id,tipo,lat_e6,lng_e6,apertura" +
	        			 				 " FROM " + Main.dbTable+" WHERE nazione = ? AND nome like ? ORDER BY nome");
	        	
	        	intent.putExtra("titolo", struttura);

	        	startActivity(intent);
			}
	    });
	}
	
	/**
	 * Replaces the adapter rather than refilling the old one, so notification is back to its
	 * default. showDropDown opens the list immediately, without waiting for another keystroke.
	 */
	protected void asyncSearchEndend()
    {
		Main.db 			= Main.dbHelper.getWritableDatabase();					// database ready

		String[] queryArgs 	= new String[] {nazione};								// dati per la query
		adapter 			= new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line);
		
    	Cursor cursor 		= Main.db.rawQuery("SELECT nome FROM aree_online WHERE nazione = ? ORDER BY nome", queryArgs);
    	
    	while (cursor.moveToNext())
    		adapter.add (cursor.getString(0));
     
    	cursor.close();
    	
    	acTv.setAdapter(adapter);

    	adapter.notifyDataSetChanged();
    	acTv.showDropDown();
    }
}
