/*
 * Shows the full detail of one record from the local table named by Main.dbTable, chosen by the
 * "id" extra, and lets the user act on it through buttons and the action bar. onCreate closes the
 * screen when Main.dbHelper is missing; otherwise init either renders at once with visualizza or,
 * when online and opened from the map or a link, starts an AtOnLine request for that id.
 * visualizza fills every view and caches contacts, coordinates and the map query in fields that
 * the button handlers read later, so those handlers rely on it having run. Favourites and their
 * notes live in the preferiti table, written through the shared Main.db by onClick and
 * modificaPrefNote.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Visualizza il dettaglio di una struttura
 */
public class AcDettaglioCs extends Activity implements View.OnClickListener
{
	/**
	 * Set to this activity in init; used as the owner of intents, dialogs and toasts.
	 */
	private Context context;
	/**
	 * The _id of the record shown, read from the "id" extra with 0 when the extra is absent; it is
	 * the key for every query and for the preferiti rows.
	 */
	private long id;
	/**
	 * The record's nome column, passed to AcInsVoto as the "titolo" extra.
	 */
	private String titoloVoto;
	/**
	 * Only the length of foto matters here: below 3 characters the photo button is hidden, while
	 * intentFoto builds its page from id.
	 */
	private String foto;
	private String web;
	/**
	 * Raw phone value, used unformatted in the tel: URI and formatted by Utility.formatPhone for
	 * display.
	 */
	private String telefono;
	private String email;
	/**
	 * Latitude and longitude in millionths of a degree; a zero in either is treated as "no
	 * coordinates" when displayed.
	 */
	private SimpleGeoPoint coordinate;
	/**
	 * Disabled and not focusable except between the two presses of the edit button handled by
	 * modificaPrefNote.
	 */
	private EditText prefNoteET;
	private Resources res;
	/**
	 * SQL text with one ? placeholder, built in visualizza and run later by ScegliMappa with the
	 * id as its argument.
	 */
	private String queryMappa;
	/**
	 * True when the screen was opened from a map; it hides the map button and makes intentMappa
	 * just close this screen.
	 */
	private boolean daMappa;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every path reads the database through Main.dbHelper, so without it the activity closes
		// instead of rendering.
		if (Main.dbHelper == null) {
			finish();
		}
		else {
			init();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dettaglio_cs_activity_actions, menu);
		Locale locale = Locale.getDefault();
		// The settings entry is hidden only when the device language is Italian.
		if (locale.getLanguage().equals("it")) {
			menu.findItem(R.id.action_setup).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true so the superclass is not consulted; any other item falls
		// through to it.
		switch (item.getItemId())
		{
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_setup:
			startActivity(new Intent(context, AcImpostazioni.class));
			return true;
		case R.id.action_share:
			intentShare();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inizializza l'activity
	 */
	private void init()
	{
		context = this;
		res = this.getResources();

		setContentView(R.layout.dettaglio_cs);

		// Imposta la visualizzazione della freccia "Up" nell'ActionBar
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		id = intent.getLongExtra("id", 0);
		daMappa = intent.getBooleanExtra("daMappa", false);
		boolean daLink = intent.getBooleanExtra("daLink", false);

		// Offline, or opened neither from the map nor from a link, the local row is shown
		// directly; online with a link it always downloads; online from the map it downloads only
		// when the local row lacks a verification date.
		if (!Main.onLine || !(daMappa || daLink)) {
			visualizza();
		}
		else {
			if(!daLink) {
				String sql = "SELECT * FROM " + Main.dbTable + " WHERE _id = ?";
				Main.db = Main.dbHelper.getWritableDatabase();
				String[] selectionArgs = {id + ""};
				Cursor cursor = Main.db.rawQuery(sql, selectionArgs);
				cursor.moveToNext();
				// Starts empty so that if reading the column fails, the empty value leads to a
				// download below.
				String dataVer = new String();
				try {
					dataVer = cursor.getString(cursor.getColumnIndex("data_ver"));
				}
				catch (SQLException err) {
				}
				cursor.close();
				// Se manca la data di verifica scarica il dettaglio
				if(dataVer == null || dataVer.length() == 0) {
					// The AtOnLine task receives this class's simple name and a relative request
					// path carrying the id and the description language code.
					new AtOnLine(this, getClass().getSimpleName()).execute(new String[] {"get_list.php?id=" + id +
							"&lingua=" + Utility.getDescLanguageCode()});
				}
				else {
					visualizza();
				}
			}
			else {
				new AtOnLine(this, getClass().getSimpleName()).execute(new String[] {"get_list.php?id=" + id +
						"&lingua=" + Utility.getDescLanguageCode()});
			}
		}
		
		// Se la struttura non è stata aperta da un link gestisce la visualizzazione della pubblicità
		if (!daLink) {
			// Ad handling runs for every open except those coming from a link.
			Utility utility = new Utility();
			utility.manageAdVisualization();
		}
	}

	/**
	 * Visualizza il dettaglio
	 */
	protected void visualizza()
	{
		String[] selectionArgs = {id + ""};

		// Only five columns are projected for the map; queryMappa is stored as text and not
		// executed here.
		String [] puntiInteresseProj = {"_id", "tipo", "lat_e6", "lng_e6", "apertura"};
		queryMappa = "SELECT " + puntiInteresseProj[0] + "," + puntiInteresseProj[1] + "," + 
				puntiInteresseProj[2] + "," + puntiInteresseProj[3] + "," + puntiInteresseProj[4] + 
				" FROM " + Main.dbTable + " WHERE _id = ?";

		String sql = "SELECT * FROM " + Main.dbTable + " WHERE _id = ?";
		Main.db = Main.dbHelper.getWritableDatabase();
		Cursor cursor = Main.db.rawQuery(sql, selectionArgs);
		// _id selects at most one row, so only the first row is read.
		cursor.moveToNext();
		TextView tv;

		// Nome
		tv = (TextView) findViewById(R.id.nome);
		tv.setText(cursor.getString(cursor.getColumnIndex("nome")));

		titoloVoto = cursor.getString(cursor.getColumnIndex("nome"));

		// Tipo, posizione
		Vector<Integer> tipoVector = Utility.getTipoNameVect(cursor.getInt(cursor.getColumnIndex("tipo")));
		int posNumber = Utility.getPosizioneName(cursor.getInt(cursor.getColumnIndex("posizione")));
		String tipoTxt = new String();
		// Only the first element of the type vector is used, for both the label and the action bar
		// subtitle.
		tipoTxt += res.getString(tipoVector.elementAt(0)).toUpperCase();
		tipoTxt += " - ";
		tipoTxt += res.getString(posNumber).toUpperCase();
		tv = (TextView) findViewById(R.id.tipologia);
		tv.setText(tipoTxt);
		getActionBar().setSubtitle(res.getString(tipoVector.elementAt(0)).toUpperCase());

		// Apertura: 1 stagionale, 2 annuale
		String aperturaTxt = res.getString(R.string.AP_SCONOSCIUTA);
		// apertura is compared for equality with the two constants; any other value, 0 included,
		// keeps the "unknown" text.
		int ap = cursor.getInt(cursor.getColumnIndex("apertura"));
		if(ap == Utility.MASK_APERTURA_STAGIONALE) {
			aperturaTxt = res.getString(R.string.AP_STAGIONALE);
		}
		else if (ap == Utility.MASK_APERTURA_ANNUALE) {
			aperturaTxt = res.getString(R.string.AP_ANNUALE);
		}
		tv = (TextView) findViewById(R.id.apertura);
		tv.setText(aperturaTxt);

		// Indirizzo
		String indirizzoTxt = cursor.getString(cursor.getColumnIndex("via"));
		// The street is followed by a line break only when longer than 2 characters; a street of
		// "-" stays on the same line as the town, while an empty one adds nothing.
		if(cursor.getString(cursor.getColumnIndex("via")).length() > 2) {
			indirizzoTxt += "\n";
		}
		indirizzoTxt += cursor.getString(cursor.getColumnIndex("comune"));
		indirizzoTxt += "\n";
		indirizzoTxt += cursor.getString(cursor.getColumnIndex("provincia"));
		indirizzoTxt += " - ";
		indirizzoTxt += cursor.getString(cursor.getColumnIndex("regione"));
		tv = (TextView) findViewById(R.id.indirizzo);
		tv.setText(indirizzoTxt);

		// Dati di contatto
		foto = cursor.getString(cursor.getColumnIndex("foto"));
		web = cursor.getString(cursor.getColumnIndex("web"));
		telefono = cursor.getString(cursor.getColumnIndex("telefono"));
		email = cursor.getString(cursor.getColumnIndex("email"));

		// Web, email and phone are separated by blank lines; the auto-link mask is set before
		// setText so links in this text become tappable.
		String contattiTxt = web + "\n\n" + email + "\n\n" + Utility.formatPhone(telefono);
		TextView contatti = (TextView) findViewById(R.id.contatti);
		contatti.setAutoLinkMask(Linkify.ALL);
		contatti.setText(contattiTxt);

		// Descrizione
		TextView descrizione = (TextView) findViewById(R.id.descrizione);
		descrizione.setAutoLinkMask(Linkify.ALL);
		// The HTML is parsed and then flattened with toString, so markup styling is dropped and
		// only the plain text is auto-linked.
		Spanned desc = Html.fromHtml(cursor.getString(cursor.getColumnIndex("descrizione")));
		descrizione.setText(desc.toString());
		// Funzione traduzioni
		if(!Locale.getDefault().getLanguage().equals("it")) {
			// For non-Italian devices: without the translation purchase the buy button appears;
			// with it a notice names the chosen language, taken from the language preference index
			// (default "0") into settings_language_text.
			if (!Main.inAppIsTraduzione) {
				findViewById(R.id.but_ac_trad).setVisibility(View.VISIBLE); 
			}
			else {
				TextView avviso = (TextView) findViewById(R.id.tv_avviso_lingua);
				int indiceLingua = Integer.parseInt(Main.sPref.getString(Main.res.getString(R.string.LANGUAGE_PREF_KEY), "0"));
				String[] stringa_lingua = Main.res.getStringArray(R.array.settings_language_text);
				avviso.setText(String.format(getString(R.string.msg_trad_setup), stringa_lingua[indiceLingua]));
				avviso.setVisibility(View.VISIBLE);
			}
		}

		coordinate = new SimpleGeoPoint(cursor.getInt(
				cursor.getColumnIndex("lat_e6")), cursor.getInt(cursor.getColumnIndex("lng_e6")));

		StringBuilder coordinateTxt = new StringBuilder();

		// Both values must be nonzero; a latitude of 45000000 with longitude 0 still shows
		// no_coordinate.
		if(coordinate.getLatitudeE6() != 0 && coordinate.getLongitudeE6() != 0) {
			MyGeoPoint myGP = new MyGeoPoint(coordinate);
			coordinateTxt.append(res.getString(R.string.coordinate_DD) + "\n");
			coordinateTxt.append("(" + myGP.getLatDecDeg() + ") (" + myGP.getLngDecDeg() + ")\n\n");
			coordinateTxt.append(res.getString(R.string.coordinate_DMS) + "\n");
			coordinateTxt.append("(" + myGP.getLatDegMinSec() + ") (" + myGP.getLngDegMinSec() + ")\n\n");
			coordinateTxt.append(res.getString(R.string.coordinate_DM) + "\n");
			coordinateTxt.append("(" + myGP.getLatDegMil() + ") (" + myGP.getLngDegMil() + ")");
		}
		else {
			coordinateTxt.append(res.getString(R.string.no_coordinate));
		}
		tv = (TextView) findViewById(R.id.det_cs_coordinate);
		tv.setText(coordinateTxt);

		// Data verifica
		tv = (TextView) findViewById(R.id.data_ver);
		tv.setText(cursor.getString(cursor.getColumnIndex("data_ver")));

		// Caratteristiche - servizi
		int caratteristiche = cursor.getInt(cursor.getColumnIndex("caratteristiche"));
		Vector<Integer> serviziV = Utility.getCaratteristicheNameVect(caratteristiche);
		String serviziItem = new String();
		for (int cont = 0; cont != serviziV.size(); cont++) {
			if(cont != 0) serviziItem += "\n";
			serviziItem += "- " + res.getString(serviziV.elementAt(cont)).toUpperCase();
		}
		tv = (TextView) findViewById(R.id.servizi);
		tv.setText(serviziItem);

		// Prezzo
		float prezzoTotale = 
				(float)cursor.getDouble(cursor.getColumnIndex("p_piazzola")) +
				(float)(cursor.getDouble(cursor.getColumnIndex("p_adulto")) * 2) +
				(float)cursor.getDouble(cursor.getColumnIndex("p_bambino"));

		// With bit MASK_SERV_PAGAMENTO of caratteristiche set, prices are shown, or prezzi_non_disp
		// if they sum to zero. Without the bit, the table is hidden and struttura_gratuita is
		// shown instead.
		if((caratteristiche & Utility.MASK_SERV_PAGAMENTO) != 0) {
			// The total is pitch plus two adults plus one child, each cast to float: 10 + 2×7.5 +
			// 4 gives 29, shown as "29€" with at most one fraction digit in the locale's format;
			// the total is compared with zero exactly.
			if(prezzoTotale != 0.0f) {
				TextView t = (TextView) findViewById(R.id.testoPrezzi);
				// The fallback text view is hidden only when real prices are shown.
				t.setVisibility(View.GONE);
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				tv = (TextView) findViewById(R.id.prezzo_totale);
				tv.setText(nf.format(prezzoTotale)+"\u20ac");
				tv = (TextView) findViewById(R.id.prezzo_piazzola);
				tv.setText(nf.format(cursor.getDouble(cursor.getColumnIndex("p_piazzola")))+"\u20ac");
				tv = (TextView) findViewById(R.id.prezzo_adulto);
				tv.setText(nf.format(cursor.getDouble(cursor.getColumnIndex("p_adulto")))+"\u20ac");
				tv = (TextView) findViewById(R.id.prezzo_bambino);
				tv.setText(nf.format(cursor.getDouble(cursor.getColumnIndex("p_bambino")))+"\u20ac");
			}
			else {
				TableLayout t = (TableLayout) findViewById(R.id.tabellaPrezzi);
				t.setVisibility(View.GONE);
				TextView tp = (TextView) findViewById(R.id.testoPrezzi);
				tp.setText(R.string.prezzi_non_disp);
			}
		}
		else {
			TableLayout t = (TableLayout) findViewById(R.id.tabellaPrezzi);
			t.setVisibility(View.GONE);
			TextView tp = (TextView) findViewById(R.id.testoPrezzi);
			tp.setText(R.string.struttura_gratuita);
		}

		// Punteggio
		float punteggio = cursor.getFloat(cursor.getColumnIndex("punteggio"));

		RatingBar ratingBar = (RatingBar) findViewById(R.id.det_cs_ratingBar);
		// The stored score drives the rating bar directly.
		ratingBar.setRating(punteggio);
		// Disabilita il bottone "Vedi voti" se non ci sono voti
		if (punteggio == 0) findViewById(R.id.but_vedi_voti).setEnabled(false);

		cursor.close();

		// Preferito/note
		prefNoteET = (EditText) findViewById(R.id.et_pref_note);
		prefNoteET.setEnabled(false);
		prefNoteET.setFocusable(false);
		// COUNT(*) always yields one row, so moveToNext succeeds even without a favourite; only
		// rows with statop 1 count, and the note comes from a matching row.
		sql = "SELECT COUNT(*),note FROM preferiti WHERE _idp = " + id + " AND statop = 1";
		cursor = Main.db.rawQuery(sql, null);
		cursor.moveToNext();
		// The count is read as a string and parsed; a nonzero value checks the box, shows the
		// saved note and enables note editing.
		if(Integer.parseInt(cursor.getString(0)) != 0) {
			((CheckBox)findViewById(R.id.cb_preferito)).setChecked(true);
			prefNoteET.setText(cursor.getString(1));
			findViewById(R.id.but_modifica).setEnabled(true);
		}
		// The listener is attached after the initial state is set; onClick handles only later user
		// taps.
		findViewById(R.id.cb_preferito).setOnClickListener(this);
		cursor.close();

		//Abilita/disabilita i bottoni
		if(telefono.length() < 3) {
			findViewById(R.id.but_telefono).setEnabled(false);
			findViewById(R.id.but_telefono).setVisibility(View.GONE);
		}

		if(email.length() < 3) {
			findViewById(R.id.but_mail).setEnabled(false);
			findViewById(R.id.but_mail).setVisibility(View.GONE);
		}

		if(web.length() < 3) {
			findViewById(R.id.but_web).setEnabled(false);
			findViewById(R.id.but_web).setVisibility(View.GONE);
		}

		if(foto.length() < 3) {
			findViewById(R.id.but_foto).setEnabled(false);
			findViewById(R.id.but_foto).setVisibility(View.GONE);
		}

		// Abilita/disabilita il bottone Mappa
		if(daMappa) {
			findViewById(R.id.but_map).setEnabled(false);
			findViewById(R.id.but_map).setVisibility(View.GONE);
		}

		// Dialog per la valutazione dell'app
		RatingDialog.app_launched(this);
	}

	/**
	 * Visualizza/nasconde un TextView in base al bottone premuto
	 * 
	 * @param view
	 */
	public void showHideTextView(View view)
	{
		// Serves the two toggle buttons hide_coordinate and hide_contatti, each paired with its
		// own text view.
		TextView tv = null;
		// Individua il TextView opportuno
		if (view.getId() == R.id.hide_coordinate) {
			tv = (TextView) findViewById(R.id.det_cs_coordinate);
		}
		else if (view.getId() == R.id.hide_contatti) {
			tv = (TextView) findViewById(R.id.contatti);
		}

		// Visualizza/nasconde esegue il cambio freccia del bottone
		if (tv.getVisibility() == View.GONE) {
			// The up arrow marks a section now visible, the down arrow a hidden one.
			tv.setVisibility(View.VISIBLE);
			((ImageButton) view).setImageDrawable(res.getDrawable(android.R.drawable.arrow_up_float));
		}
		else {
			tv.setVisibility(View.GONE);
			((ImageButton) view).setImageDrawable(res.getDrawable(android.R.drawable.arrow_down_float));
		}
	}

	/**
	 * Metodo onClick (implements View.OnClickListener)
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view)
	{
		// Aggiunge o toglie il preferito
		if(view.getId() == R.id.cb_preferito) {
			try {
				// Checking stores statop 1 with the current time in sec; unchecking keeps the row
				// but sets statop 0.
				if(((CheckBox)view).isChecked()) {
					ContentValues values = new ContentValues();
					values.put("_idp", id);
					values.put("statop", 1);
					values.put("sec", Utility.getDateTimeSec());
					// Unlike the query in visualizza this counts rows whatever their statop, so a
					// previously removed favourite is reused rather than inserted again.
					String sql = "SELECT COUNT(*),note FROM preferiti WHERE _idp = " + id;
					Cursor cursor = Main.db.rawQuery(sql, null);
					cursor.moveToNext();
					// Se l'elemento esiste lo aggiorna, altrimenti lo inserisce
					if(Integer.parseInt(cursor.getString(0)) != 0) {
						String[] whereArgs = {id + ""};
						Main.db.update("preferiti", values, "_idp = ?", whereArgs);
						// The stored note comes back into the editor because unchecking never
						// clears the note column.
						prefNoteET.setText(cursor.getString(1));				}
					else {
						// A new row gets no note; it stays empty until saved through
						// modificaPrefNote.
						Main.db.insert("preferiti", null, values);
					}
					cursor.close();
					findViewById(R.id.but_modifica).setEnabled(true);
				}
				else {
					ContentValues values = new ContentValues();
					values.put("_idp", id);
					values.put("statop", 0);
					values.put("sec", Utility.getDateTimeSec());
					String[] whereArgs = {id + ""};
					// Only statop and sec change; the note column is kept in the table while the
					// editor is cleared.
					Main.db.update("preferiti", values, "_idp = ?", whereArgs);
					findViewById(R.id.but_modifica).setEnabled(false);
					prefNoteET.setText("");
				}
			}
			catch (SQLException err) {
			}
		}
	}

	/**
	 * Intent per la mappa
	 * 
	 * @param view
	 */
	public void intentMappa(View view)
	{
		// Opened from a map, closing returns to it instead of stacking another map.
		if (daMappa) {
			finish();
		}
		else {
			String[] selArg = {id + ""};
			// Uses the coordinates and queryMappa cached by visualizza, with the id as the query's
			// only argument and the detail zoom level.
			new ScegliMappa(context, coordinate.getLatitudeE6(),
					coordinate.getLongitudeE6(), queryMappa, selArg, Utility.ZOOM_DETTAGLIO, false, "");
		}
	}

	/**
	 * Intent per la gallery (foto)
	 * 
	 * @param view
	 */
	public void intentFoto(View view)
	{
		Intent intent = new Intent(context, AcWebView.class);
		// The photo page is addressed by id, as a relative path handed to AcWebView.
		intent.putExtra("webPage", "foto_img.php?id=" + id);
		startActivity(intent);
	}

	/**
	 * Intent per il dialer
	 * 
	 * @param view
	 */
	public void intentTelefono(View view)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// The tel: URI uses the raw stored phone; without a dialer the number is shown in an
			// alert so it can be dialled by hand.
			intent.setData(Uri.parse("tel:" + telefono));
			startActivity(intent);
		}
		catch (ActivityNotFoundException err) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.err_chiamata_telefonica);
			alert.setMessage(String.format(res.getString(R.string.numero_telefono), telefono));
			alert.show();
		}
	}

	/**
	 * Intent per l'invio dell'email
	 * 
	 * @param view
	 */
	public void intentMail(View view)
	{
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// EXTRA_EMAIL takes an array, here holding only the stored address.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_oggetto));
			emailIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.email_testo_aree));
			// The chooser title is the email_intent text followed by the app name.
			context.startActivity(Intent.createChooser(emailIntent,
					res.getString(R.string.email_intent) + " " + res.getString(R.string.app_name)));
		}
		catch (ActivityNotFoundException err) {
			Toast.makeText(context, R.string.err_mail, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Intent per il browser web
	 * 
	 * @param view
	 */
	public void intentWeb(View view)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + web));
			startActivity(intent);
		}
		catch (ActivityNotFoundException err) {
			Toast.makeText(context, R.string.err_web, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Intent per il navigatore
	 * 
	 * @param view
	 */
	public void intentNavigatore(View view)
	{
		// Coordinates are passed as cached, even when zero.
		new ScegliNavigatore(context, coordinate.getLatitudeE6(), coordinate.getLongitudeE6());
	}

	/**
	 * Acquista la traduzione
	 * 
	 * @param view
	 */
	public void acquistaTraduzione(View view)
	{
		// The dialog cannot be dismissed by back or an outside tap; only its buttons close it.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.ATTENZIONE);
		alert.setMessage(Main.res.getString(R.string.msg_traduzione));
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// The purchase is started on Main through Main.context, which must hold a Main
				// instance for the cast to succeed.
				dialog.dismiss();
				((Main) Main.context).onTraduzioneBuyRequest();
			}
		});
		alert.setNegativeButton(R.string.but_annulla, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog ad = alert.create();
		ad.show();
	}

	/**
	 * Modifica le note da inserire nei preferiti
	 * 
	 * @param view
	 */
	public void modificaPrefNote(View view)
	{
		// The button's tag holds the state: "0" means viewing, so the press enables editing and
		// sets "1"; any other value saves and resets to "0".
		if (view.getTag().equals("0")) {
			// Abilita la modifica
			prefNoteET.setEnabled(true);
			prefNoteET.setFocusable(true);
			prefNoteET.setFocusableInTouchMode(true);
			prefNoteET.requestFocus();
			prefNoteET.invalidate();
			view.setTag("1");
			((Button)view).setText(res.getString(R.string.but_salva));
		}
		else {
			// Salva le modifiche
			prefNoteET.setEnabled(false);
			prefNoteET.setFocusable(false);
			view.setTag("0");
			((Button)view).setText(res.getString(R.string.but_modifica));
			// The button is enabled only while the record is a favourite, so the update targets an
			// existing row; it keeps statop at 1 and refreshes sec.
			ContentValues values = new ContentValues();
			values.put("statop", 1);
			values.put("sec", Utility.getDateTimeSec());
			values.put("note", prefNoteET.getText().toString());
			String[] whereArgs = {id + ""};
			Main.db.update("preferiti", values, "_idp = ?", whereArgs);
		}
	}

	/**
	 * Intent per l'inserimento di un nuovo voto (+ note)
	 * 
	 * @param view
	 */
	public void intentVoto(View view)
	{
		// Voting requires the account-verified preference; otherwise a dialog offers to open the
		// settings.
		if(!Main.sPref.getBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.ATTENZIONE);
			alert.setMessage(R.string.account_non_ver);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					startActivity(new Intent(context, AcImpostazioni.class));
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(R.string.but_annulla, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			AlertDialog ad = alert.create();
			ad.show();
		}
		else {
			Intent intent = new Intent(context, AcInsVoto.class);
			// AcInsVoto receives the id and the name cached as titoloVoto.
			intent.putExtra("id", id);
			intent.putExtra("titolo", titoloVoto);
			startActivity(intent);
		}
	}

	/**
	 * Visualizza i voti
	 * 
	 * @param view
	 */
	public void vediVoti(View view)
	{
		// Viewing votes needs the same verified-account preference, but this dialog only
		// dismisses.
		if(!Main.sPref.getBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.ATTENZIONE);
			alert.setMessage(R.string.account_non_ver);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			AlertDialog ad = alert.create();
			ad.show();
		}
		else {
			Intent intent = new Intent(context, AcWebView.class);
			// Votes are shown by AcWebView from a relative page keyed by id.
			intent.putExtra("webPage", "view_rating.php?id=" + id);
			startActivity(intent);
		}
	}

	/**
	 * Condividi
	 */
	private void intentShare() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the chosen share activity from this task
		// when the task is reset.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, Main.res.getString(R.string.share_subject));
		// The shared text is a detail link built from the id, then the store label and the store
		// link from resources.
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.detailsite.example/dettaglio.php?id=" +
				id + "\n\n" + Main.res.getString(R.string.but_google_play) + ": " +
				Main.res.getString(R.string.link_gplay));
		startActivity(Intent.createChooser(shareIntent, Main.res.getString(R.string.share_chooser)));
	}
}
