/*
 * Lets the user type a city name and starts a radius search around it. Offline, the suggestions
 * come straight from the local comuni and aree tables. Online, typing that reaches three
 * characters starts a remote lookup through AtOnLine, and asyncSearchEndend rebuilds the
 * suggestion list from comuni_online. The search button looks the name up in the matching table
 * and opens AcCercaEntroRaggio with the first row's coordinates, or shows a dialog that closes the
 * activity. LocalizzazioneEnded opens the same search from given coordinates, treating a zero as
 * not found.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.Toast;

public class CercaCitta extends Activity {
	
	private AutoCompleteTextView acTv;
	private ArrayAdapter<String> adapter;
	private Context context;
	private String citta;
	private int prevCharCnt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
		// Without the database helper none of the queries here can run, so the activity closes at
		// once.
		if (Main.dbHelper == null)
   		{
   			finish();
   			return;
   		}
   		init();
	}
	
	private void init()
	{
		context = this;
		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ricerca_citta);
		
		Cursor cursor;
		String query;

		// autocomplete menu preparation
		query = "SELECT upper(comune) FROM (SELECT comune FROM aree WHERE comune NOT IN (SELECT comune FROM comuni) GROUP BY upper(comune) UNION SELECT upper(comune) FROM comuni) AS tmp ORDER BY upper(tmp.comune)";
		String[] args = {};
		
		acTv = (AutoCompleteTextView)findViewById(R.id.ricerca_citta_autocomplete);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
		if(!Main.onLine)
		{	// read from offline maps db
			Main.db = Main.dbHelper.getWritableDatabase();
			cursor = Main.db.rawQuery(query, args);
			while (cursor.moveToNext()) 
				adapter.add(cursor.getString(0));
			cursor.close();
		
			// Suggestions appear only after three characters have been typed.
			acTv.setThreshold(3);
			acTv.setAdapter(adapter);
		}
		else
		{
			/////////////////////////////////////////////////////////////////////////////////////
			// in versione on line non popolo autocomplete all'inizio, lo attivo solo se scrivo piu' di 2 lettere
	        prevCharCnt = 0;
	        
	        // Adapter changes do not refresh the view on their own, so the code that changes the
	        // adapter calls notify itself.
	        adapter.setNotifyOnChange(false);

			acTv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View arg1,int index, long arg3) {
				}
			});

			acTv.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {	}
				public void onTextChanged(CharSequence s, int start,int before, int count) 
				{
					// Only crossing the three-character mark matters: going from 2 to 3 characters
					// fetches, and going from 3 to 2 clears. Typing a fourth character, or pasting
					// from empty straight to five, does neither.
					if (((prevCharCnt < 3) && (s.length()==3)) || ((prevCharCnt == 3) && (s.length()==2)))
	        		{
						//popolo autocomplete solo se scrivo almeno 3 caratteri
						if (prevCharCnt < s.length())
						{
							// The typed text is URL-encoded into the comune query parameter.
							new AtOnLine(context, context.getClass().getSimpleName()).execute("get_comuni.php?comune="+Uri.encode(acTv.getText().toString()));
						}
						else
						{	//svuoto lista
							adapter.clear();
							adapter.notifyDataSetInvalidated();
							acTv.setAdapter(null);
						}
	        		}
					// Stored after every change, so the next call can tell which way the length
					// moved.
					prevCharCnt = s.length();
				}
			});
			/////////////////////////////////////////////////////////////////////////////////////
		}
		
		Button cercaCittaButton = (Button)findViewById(R.id.ricerca_citta_button_cerca);
		cercaCittaButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				Cursor cursor;
				String query;
				citta = acTv.getText().toString();
				// The text is bound as typed online; the offline queries compare it upper-cased with
				// upper(comune).
				String[] args = {Main.onLine ? citta : citta.toUpperCase()};
				//ricerca le coordinate della citta' selezionata nel database delle mappe offline
				Main.db = Main.dbHelper.getWritableDatabase();
				int riferimento_lat_e6=0, riferimento_lng_e6=0;
				if (Main.onLine)
				{
					query = "SELECT lat_e6,lng_e6 FROM comuni_online WHERE comune = ?";
					cursor = Main.db.rawQuery(query, args);
				}
				else
				{
					//prima nella tabella comuni
					query = "SELECT lat_e6,lng_e6 FROM comuni WHERE upper(comune) = ?";
					cursor = Main.db.rawQuery(query, args);
					//se non la trovo la cerco nella tabella delle aree
					if (cursor.getCount() == 0)
					{
						cursor.close();
						query = "SELECT lat_e6,lng_e6 FROM aree WHERE upper(comune) = ?";
						cursor = Main.db.rawQuery(query, args);
					}
				}
				// Only the first matching row is used; its coordinates are read as strings and
				// parsed into integers.
				if (cursor.moveToNext()) 
				{
					Intent cercaEntroRaggioIntent = new Intent(context, AcCercaEntroRaggio.class);
					cercaEntroRaggioIntent.putExtra("riferimento", citta);
					riferimento_lat_e6 = Integer.parseInt(cursor.getString(0));
					riferimento_lng_e6 = Integer.parseInt(cursor.getString(1));
					cursor.close();
					cercaEntroRaggioIntent.putExtra("c_lat_e6", riferimento_lat_e6);
					cercaEntroRaggioIntent.putExtra("c_lng_e6", riferimento_lng_e6);
					startActivity(cercaEntroRaggioIntent);
				} 
				else 
				{	// chiudo il cursore per il controllo
					cursor.close();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.err_citta_non_trovata);
					alertDialogBuilder.setCancelable(false); 
					alertDialogBuilder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
							// Confirming the not-found dialog also closes this activity, which
							// returns the user to the previous screen.
							finish();
						}
					});
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
				}
			}
		});
	}
	
	/**
	 * Replaces the adapter with one built from every name in comuni_online, sorted, and opens the
	 * drop-down so the results show without any further typing.
	 */
	protected void asyncSearchEndend()
	{
		Cursor cursor;
		String query;
		
		Main.db = Main.dbHelper.getWritableDatabase();
		query = "SELECT comune FROM comuni_online ORDER BY comune";
		cursor = Main.db.rawQuery(query, null);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
		while (cursor.moveToNext()) 
			adapter.add(cursor.getString(0));
		cursor.close();
		
		acTv.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();
		acTv.showDropDown();
	}
	
	/**
	 * A zero in either coordinate means no position was found. citta holds the text last searched
	 * with the button, and is null if the button was never pressed.
	 */
	protected void LocalizzazioneEnded(int org_lat_e6, int org_lon_e6)
	{
		if ((org_lat_e6 != 0) && (org_lon_e6 !=0))
		{
			Intent cercaEntroRaggioIntent = new Intent(context, AcCercaEntroRaggio.class);
			cercaEntroRaggioIntent.putExtra("riferimento", citta);
			cercaEntroRaggioIntent.putExtra("c_lat_e6", org_lat_e6);
			cercaEntroRaggioIntent.putExtra("c_lng_e6", org_lon_e6);
			startActivity(cercaEntroRaggioIntent);
		}
		else
		{
			Toast.makeText(context, R.string.err_citta_non_trovata, Toast.LENGTH_LONG).show();
		}
	}
}
