package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Route search screen. It takes a start, a destination, up to two waypoints, a distance band and
 * avoid options, passes them to AtPercorso, and opens AcListaCs with the results.
 */
public class CercaPercorso extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener 
{
	/**
	 * Offset added to the bar's progress. The bar starts at 0, so this is the smallest distance
	 * that can be shown or searched.
	 */
	private int progressMIN = 5;     								// valore minimo slidebar
	private CheckBox	cbAvoidHighways;							// stato check box
	private CheckBox	cbAvoidTolls;								// stato check box
	private Context 	context;									// contesto attuale
	private LatLng 		latLngFrom;									// nome origine percorso elaborato
	private Resources	res;										// risorse del package
	private SeekBar 	sbDistanza;									// slide bar per selezionare la distanza dal percorso
	private TextView 	tvDistanza;									// visualizza il valore della distanza selezionato
	private AutoCompleteTextView 	acTvInizio;						// auto completa nome origine percorso
	private AutoCompleteTextView 	acTvFine; 						// auto completa nome destinazione percorso
	private AutoCompleteTextView 	acTvWaypoint_1; 				// auto completa nome waypointA
	private AutoCompleteTextView 	acTvWaypoint_2; 				// auto completa nome waypointB						
	private ArrayAdapter<String> 	adapter;						// adapter per l'auto completa
		
	//*****************************************************************************************************************
	// 	 PRIMA INSTANZIAZIONE ACTIVITY
	//*****************************************************************************************************************
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
    
        // Without the helper the activity finishes before any layout is set. Finishing inside
        // onCreate skips onResume, so its findViewById calls never run.
        if (Main.dbHelper != null)																		// esiste l'HELPER ?
        {
            init();																						// inizializza activity
        }
        else																							// errore critico: segnala e aggiorna
        	finish();                    																// esce dall'activity
    }

	protected void onResume()
    {
    	super.onResume();
    	
    	// Drops any route line kept in Main from an earlier search each time this screen becomes
    	// visible.
    	Main.directionsPolyline = null;
    	    	
    	// The subscription decides which panel is hidden. The search button is enabled only when
    	// the subscription is active.
    	if (Main.inAppIsOneYearSub == true)																// attivato abbonamento ?
    	{
    		findViewById(R.id.percorso_ll_info).setVisibility(View.GONE);								// nasconde info abbonamento
    		findViewById(R.id.ricerca_percorso_button_cerca).setEnabled(true);							// abilita bottone di ricerca
    	}
    	else																							// senza abbonamento
    	{
    		findViewById(R.id.percorso_ll_dati).setVisibility(View.GONE);								// nasconde dati ricerca
    		findViewById(R.id.ricerca_percorso_button_cerca).setEnabled(false);							// disabilita bottone di ricerca
    		
        	if (Main.inAppIsOneYearSub == true)															// e' stato attivato l'abbonamento ?
        		findViewById(R.id.ricerca_percorso_testo_richiede_offline).setVisibility(View.GONE);				// nasconde aviso di abbonamento
    	}
    }
	
	//*****************************************************************************************************************
	// INIZIALIZZA VARIABILI STATO
	//*****************************************************************************************************************
	private void init() 
	{
		context		= this;																				// salva il contesto

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);													// toglie la barra del titolo
		setContentView(R.layout.ricerca_percorso);														// imposta la vista da visualizzare

	    String[] queryArgs = new String[0];																// dati per la query

	    latLngFrom			= null;
	    
	    acTvInizio 			= (AutoCompleteTextView) findViewById(R.id.ricerca_percorso_inizio);		// origine percorso
	    acTvFine 			= (AutoCompleteTextView) findViewById(R.id.ricerca_percorso_fine);			// destinazione percorso
	    acTvWaypoint_1 		= (AutoCompleteTextView) findViewById(R.id.ricerca_percorso_waypoint_1);	// waypoint 1 percorso
	    acTvWaypoint_2 		= (AutoCompleteTextView) findViewById(R.id.ricerca_percorso_waypoint_2);	// waypoint 2 percorso
	    
	    // One adapter is shared by all four fields, so they all offer the same list.
	    adapter 			= new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line);
	    cbAvoidTolls 		= (CheckBox) findViewById(R.id.percorso_avoid_tolls);							// strade a pagamento, V/F
	    cbAvoidHighways 	= (CheckBox) findViewById(R.id.percorso_avoid_highways);						// autostrade, V/F
	    
    	Main.db 			= Main.dbHelper.getWritableDatabase();											// database ready

	    // Suggestion list: names from comuni plus names from aree not listed in comuni, returned
	    // upper-cased and sorted.
	    Cursor cursor 		= Main.db.rawQuery("SELECT upper(comune) FROM (SELECT comune FROM aree WHERE comune NOT IN (SELECT comune FROM comuni) GROUP BY upper(comune) UNION SELECT upper(comune) FROM comuni) AS tmp ORDER BY upper(tmp.comune)", queryArgs);

	    while (cursor.moveToNext())																	// ciclo con prelievo dati
	    	adapter.add (cursor.getString(0));															// aggiunge il comune ai suggerimenti
	     
	    cursor.close();																				// chiude la cursor
	    
	   	acTvInizio.setThreshold(3);																		// seleziona suggerimenti con ricerca di almeno 3 caratteri
	   	acTvInizio.setAdapter(adapter);																	// imposta l'adapter
	    
	   	acTvFine.setThreshold(3);																		// seleziona suggerimenti con ricerca di almeno 3 caratteri
	   	acTvFine.setAdapter(adapter);																	// imposta l'adapter
	    
	   	acTvWaypoint_1.setThreshold(3);																	// seleziona suggerimenti con ricerca di almeno 3 caratteri
	   	acTvWaypoint_1.setAdapter(adapter);																// imposta l'adapter
	    
	   	acTvWaypoint_2.setThreshold(3);																	// seleziona suggerimenti con ricerca di almeno 3 caratteri
	   	acTvWaypoint_2.setAdapter(adapter);																// imposta l'adapter

	    findViewById(R.id.ricerca_percorso_button_cerca).setOnClickListener(this);						// bottone di ricerca, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_gps).setOnClickListener(this);						// bottone di ricerca da posizione GPS, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_acquisto).setOnClickListener(this);					// bottone di acquisto abbonamento, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_del_inizio).setOnClickListener(this);					// bottone di cancellazione partenza percorso, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_del_wp_1).setOnClickListener(this);					// bottone di cancellazione waypoint 1 percorso, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_del_wp_2).setOnClickListener(this);					// bottone di cancellazione waypoint 2 percorso, attiva onClick
	    findViewById(R.id.ricerca_percorso_button_del_fine).setOnClickListener(this);					// bottone di cancellazione arrivo percorso, attiva onClick
	    
	    res = context.getResources();																	// apre le stringhe del package
        tvDistanza = (TextView) findViewById(R.id.tvDistanza);											// visualizza la distanza in KM
        sbDistanza = (SeekBar) findViewById(R.id.gps_seekBar_distanza);									// slide-bar metri dal percorso

        // The SeekBar runs 0..25 and every reader adds progressMIN (5), so the distance shown and
        // searched is 5..30. Changing either value shifts both ends.
        sbDistanza.setMax(25);																			// distanza massima 25 + 5 = 30
        sbDistanza.setOnSeekBarChangeListener(this);													// attiva controlli
        // This change from 0 fires onProgressChanged, which writes the default 15 (10 + 5) into
        // tvDistanza. res is assigned above, so the guard there lets the text through.
        sbDistanza.setProgress(10);																		// distanza di default impostata a 10 + 5 = 15 
    }

	/**
	 * Overload for callers without a filter. An empty whereFilter leaves the JOIN unrestricted and
	 * the title empty.
	 */
	protected void asyncSearchEndend(int errorCode)
    {
		asyncSearchEndend(errorCode, "", "");															// senza filtro di distanza e titolo
    }
	
	//************************************************************************************************************************************************
	// QUANDO TERMINA LA CHIAMATA asyncronus
	//************************************************************************************************************************************************
	protected void asyncSearchEndend(int errorCode, String whereFilter, String titolo)
    {
		if (errorCode == 0)																				// tutto ok ?
		{
			// parametri per il prossimo activity
			Intent intent 		= new Intent(context, AcListaCs.class);									// nuovo activity, lista strutture
			// The query has no ? placeholders, so no arguments are sent.
			intent.putExtra("queryArgs", (String[]) null);												// valori di ritorno sempre azzerati
			// Both queries read dr_tmp (structure id and metres), so its rows must be filled
			// before a zero errorCode is reported. whereFilter is appended after the JOIN as it
			// stands, so it must be empty or start with a clause keyword.
			intent.putExtra("query", "SELECT " + Main.dbTable+"._id," + Main.dbTable+".nome, " + Main.dbTable+".comune, " +
					 				 Main.dbTable+".tipo, " + Main.dbTable+".posizione, " + Main.dbTable+".caratteristiche," +
					 				 Main.dbTable+".p_piazzola, " + Main.dbTable+".p_adulto, " + Main.dbTable+".p_bambino, " +
					 				 Main.dbTable+".via," + Main.dbTable+".punteggio, dr_tmp.metri" +
					 				 " FROM dr_tmp" + " JOIN " + Main.dbTable+" ON dr_tmp.id_cs=" + Main.dbTable+"._id " + whereFilter);
			
			intent.putExtra("queryMappa", "SELECT " + Main.dbTable+  "._id," + Main.dbTable+".tipo," + Main.dbTable+".lat_e6," + Main.dbTable+".lng_e6," + Main.dbTable+".apertura" +
					 				      " FROM dr_tmp" + " JOIN " + Main.dbTable+" ON dr_tmp.id_cs=" + Main.dbTable+"._id");

			intent.putExtra("titolo", titolo);															// campi titolo di intestazione
			intent.putExtra("zoom", Utility.ZOOM_SELEZIONE);											// imposta lo zoom di vista su mappa
			// The route centre is turned into integer microdegrees, the same encoding as
			// lat_e6/lng_e6; for example 41.9 becomes 41900000. Main.directionsBounds is
			// dereferenced here, so it must be set before a success code arrives.
			intent.putExtra("c_lat_e6", (int) (Main.directionsBounds.getCenter().latitude * 1e6));		// imposta la LAT di centro percorso in mappa
			intent.putExtra("c_lng_e6", (int) (Main.directionsBounds.getCenter().longitude * 1e6));		// imposta la LNG di centro percorso in mappa
			intent.putExtra("campo_distanza", false);													// in RICERCA PERCORSO non appare il campo distanza
			
			startActivity(intent);																		// apre activity
		} 
		else																							// errore nel reperire il percorso
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);						// messaggio di errore
			alertDialogBuilder.setTitle(res.getString(R.string.ERRORE));								// titolo dialog
			alertDialogBuilder.setMessage(res.getString(R.string.err_directions));						// visualizza messaggio di errore
			// Back and outside taps do not close the dialog; only the button does.
			alertDialogBuilder.setCancelable(false);													// dialog si toglie dallo schermo solo con un click
			alertDialogBuilder.setPositiveButton(R.string.but_continua,									// pulsante di conferma
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								dialog.dismiss();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();										// crea il dialog
			alertDialog.show();																			// visualizza dialog
		}		
    }
	
	//*****************************************************************************************************************
	// EVENTI DI CONTROLLO SLIDE-BAR
	//*****************************************************************************************************************
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
    }
    
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
    }
    
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
        // res stays null until init assigns it, so progress events that arrive earlier leave the
        // label untouched.
        if (res != null)																				// se non e' nullo
            tvDistanza.setText(String.format(res.getString(R.string.msg_intorno_percorso), (progress + progressMIN)));							// stringa con valore rilevato
    }
    
	//*****************************************************************************************************************
	// QUANDO TERMINA UN ACTIVITY LANCIATO CON startActivityForResult
	//*****************************************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Request code 1 must match the startActivityForResult call for AcCercaGps in onClick.
        if (requestCode == 1 && resultCode == RESULT_OK) 												// richiamato AcCercaGPS
        {
        	// The extras are integer microdegrees and dividing by 1e6 gives degrees, e.g. 41900000
        	// becomes 41.9. The defaults apply when the GPS screen returns without them.
        	latLngFrom	= new LatLng(data.getIntExtra("c_lat_e6", Utility.LAT_E6_ROMA) / 1e6,			// memorizza il punto di partenza
                            			 data.getIntExtra("c_lng_e6", Utility.LNG_E6_ROMA) / 1e6);  

    		// The start field gets "lat,lng" text, e.g. "41.9,12.483333", which AtPercorso later
    		// receives as the origin string.
    		acTvInizio.setText(latLngFrom.latitude + "," + latLngFrom.longitude);						// impost0 nella casella di testo la posizione di partenza
        }
    }    

	//****************************************************************************************************************************************************************
	// EVENTI DI CLICK DI TUTTI I BOTTONI
	//****************************************************************************************************************************************************************
	public void onClick(View v) 																		// eventi di click per i bottoni griglia
    {
    	switch(v.getId())
    	{
    		case R.id.ricerca_percorso_button_cerca:													// pulsante dei risultati sul percorso selezionato
    		{
    			String waypoints	= new String();														// stringa per memorizzare i waypoint

    			// Waypoints are joined with "|" only when both are filled, e.g. "A|B". One filled
    			// field gives just that name; none gives an empty string.
    			if (acTvWaypoint_1.getText().toString().length() != 0 || acTvWaypoint_2.getText().toString().length() != 0)		// e' stato impostato almeno un waypoint ?
    			{
    				if (acTvWaypoint_1.getText().toString().length() != 0)								// waypoint 1 impostato
    					waypoints	+= acTvWaypoint_1.getText().toString();								// memorizza il waypoint 1
    				
    				if (acTvWaypoint_2.getText().toString().length() != 0)								// e' stato impostato il waypoint 2 ?
    				{
        				if (acTvWaypoint_1.getText().toString().length() != 0)							// waypoint 1 impostato
        					waypoints	+= "|";															// separatore waypoint
    					
    					waypoints	+= acTvWaypoint_2.getText().toString();								// memorizza il waypoint 2
    				}
    			}
    			
    			// direction
    			new AtPercorso(context, acTvInizio.getText().toString(),										// avvia il task per la ricerca su GOOGLE DIRECTION
							   waypoints,
							   acTvFine.getText().toString(),
							   sbDistanza.getProgress() + progressMIN,
							   cbAvoidTolls.isChecked(), 
							   cbAvoidHighways.isChecked()).execute();

	    		break;
    		}

    		case R.id.ricerca_percorso_button_gps:														// pulsante di ricerca da posizione GPS
    		{
    			Intent i = new Intent(context, AcCercaGps.class);										// nuovo activity per la ricerca su GPS
    			i.putExtra("nomeClasse", CercaPercorso.class.getSimpleName());							// spedisce il nome del Activity e non dei parametri
    			startActivityForResult(i, 1);															// avvia un activity e attende il ritorno di dati
    			
    			break;
    		}
    		case R.id.ricerca_percorso_button_acquisto:													// pulsante per via di un abbonamento
    		{
    			((Main) Main.context).onOneYearSubRequest();											// avvia procedura di acquisto
    			// After the purchase flow starts, the screen is left as with the back key.
    			// Main.context must be a Main instance for the cast.
    			onBackPressed();																		// abbandona l'activity e torna al chiamate
    			
    			break;
    		}
    		case R.id.ricerca_percorso_button_del_inizio:												// cancella il campo origine percorso
    		{
    			acTvInizio.setText("");
    			
    			break;
    		}
    		case R.id.ricerca_percorso_button_del_wp_1:													// cancella il campo waypoint_1 percorso
    		{
    			acTvWaypoint_1.setText("");
    			
    			break;
    		}
    		case R.id.ricerca_percorso_button_del_wp_2:													// cancella il campo waypoint_2 percorso
    		{
    			acTvWaypoint_2.setText("");
    			
    			break;
    		}
    		case R.id.ricerca_percorso_button_del_fine:													// cancella il campo destinazione percorso
    		{
    			acTvFine.setText("");
    			
    			break;
    		}
    	}
    }
}
