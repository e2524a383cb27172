/*
 * Drives the app end to end under Robolectric against the ServerDati server started by ProvaApp,
 * with no purchases, so lists, searches and counts come from server requests. Each test starts at
 * Main with avvia(), clicks widgets, then takes the next started Intent and builds the target
 * activity with apri() or controller(). Asynchronous results arrive only after attendi() idles the
 * main looper. The helpers at the bottom keep ActivityControllers for screens that must be resumed
 * later (torna, filtra), type text one character at a time (scrivi), and flatten list rows into "a
 * | b" strings (righe) for comparison.
 */
package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import serverdati.ServerDati;

// Ricerche con i dati del server (versione gratuita) e il server non raggiungibile
public class OnLineTest extends ProvaApp {

	@Test
	public void sfogliaRegioniProvinceEStrutture() {
		// avvia() also confirms the EULA dialog, so Main is ready for clicks.
		Main main = avvia();
		main.findViewById(R.id.main_but_regioni).performClick();
		// apri() fails unless the Intent started by the click targets AcSelezioneRegioni, so this
		// line also checks the navigation.
		AcSelezioneRegioni regioni = apri(AcSelezioneRegioni.class);
		// Conteggi calcolati dal server; il totale e` la loro somma
		assertEquals("Italia - 15 strutture", intestazione(regioni));
		// Row order is part of the assertion, since righe reads the children by position.
		assertEquals(List.of("Sicilia | 1", "Toscana | 4", "Trentino-Alto Adige | 2", "Veneto | 8"), righe(regioni, R.id.lv_nome, R.id.lv_reccnt));
		// Position 3 is Veneto in the list just asserted.
		tocca(regioni, 3);
		AcSelezioneProvince province = apri(AcSelezioneProvince.class);
		// The province counts 2 + 6 add up to the 8 shown for Veneto one level up.
		assertEquals("VENETO - 8 strutture", intestazione(province));
		assertEquals(List.of("Venezia | 2", "Verona | 6"), righe(province, R.id.lv_nome, R.id.lv_reccnt));
		// Position 1 is Verona, whose 6 structures fill the next list.
		tocca(province, 1);
		AcListaCs lista = apri(AcListaCs.class);
		assertEquals("VENETO - Verona - 6 strutture", intestazione(lista));
		// Each row joins name, type-position and price, and the rows cover three price forms:
		// Gratuita, an amount with a comma decimal, and n.d.
		assertEquals(List.of(
				"Camper Service Bardolino | CAMPER SERVICE - LAGO | Gratuita",
				"Villaggio Riva Verde | CAMPEGGIO - LAGO | 43€",
				"Area Sosta Lazise Porto | AREA ATTREZZATA - CITTÀ | 15€",
				"Campeggio Lago Azzurro | CAMPEGGIO - LAGO | 34,5€",
				"Agriturismo Corte Moreniche | AGRITURISMO - COLLINA | 78€",
				"Parcheggio Stadio | PARCHEGGIO - CITTÀ | n.d."), righe(lista, R.id.l_cs_nome, R.id.l_cs_tipo_pos, R.id.l_cs_prezzo));
		ListView lv = lista.findViewById(R.id.list_selezione);
		// getChildAt uses the same order as righe, so child 3 is Campeggio Lago Azzurro with
		// rating 4.5; a delta of 0 demands an exact float.
		assertEquals(4.5f, ((RatingBar) lv.getChildAt(3).findViewById(R.id.l_cs_ratingBar)).getRating(), 0);
		assertEquals(2f, ((RatingBar) lv.getChildAt(5).findViewById(R.id.l_cs_ratingBar)).getRating(), 0);
		// Online il dettaglio si apre dopo ONLINE_DELAY
		tocca(lista, 3);
		// Right after the tap no activity has been started, so the queue of started Intents is
		// still empty.
		assertNull(prossimoIntent());
		// idleFor advances the paused main looper by ONLINE_DELAY, which runs the delayed start; a
		// plain idle() runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utility.ONLINE_DELAY));
		assertEquals("Campeggio Lago Azzurro", testo(apri(AcDettaglioCs.class), R.id.nome));
	}

	@Test
	public void filtroDalMenuCambiaIConteggi() {
		// controller() keeps the ActivityController so that filtra can pause and resume this list.
		ActivityController<AcSelezioneRegioni> regioni = regioni();
		// One type checkbox narrows Italy to three structures, one in each of three regions.
		filtra(regioni, f -> f.findViewById(R.id.cb_t_area_a).performClick());
		TextView conteggio = regioni.get().findViewById(R.id.list_tv_num_rec);
		assertEquals("Italia - 3 strutture", conteggio.getText().toString());
		assertEquals(List.of("Toscana | 1", "Trentino-Alto Adige | 1", "Veneto | 1"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));
		// Con i filtri il conteggio lampeggia e il sottotitolo li segnala
		assertNotNull(conteggio.getAnimation());
		assertEquals(regioni.get().getString(R.string.FILTRI_ATTIVATI), regioni.get().getActionBar().getSubtitle());

		// action_filtri_off removes every filter; attendi lets the reload finish before the counts
		// are read.
		shadowOf(regioni.get()).clickMenuItem(R.id.action_filtri_off);
		attendi();
		// The header goes back to the unfiltered total of 15 seen in
		// sfogliaRegioniProvinceEStrutture.
		assertEquals("Italia - 15 strutture", conteggio.getText().toString());
		assertNull(conteggio.getAnimation());
		assertNull(regioni.get().getActionBar().getSubtitle());
	}

	// ft: un bit qualsiasi del tipo; fc: tutti i servizi; fa: apertura; fp: bit della posizione scelta.
	// I totali sono la somma dei conteggi; ogni lista scaricata sostituisce la precedente.
	@Test
	public void filtriAlServerETotali() {
		ActivityController<AcSelezioneRegioni> regioni = regioni();
		filtra(regioni, f -> {
			f.findViewById(R.id.cb_t_campeggio).performClick();
			f.findViewById(R.id.cb_t_agriturismo).performClick();
		});
		// The three rows 3 + 1 + 4 give the header's 8.
		assertEquals("Italia - 8 strutture", intestazione(regioni.get()));
		assertEquals(List.of("Toscana | 3", "Trentino-Alto Adige | 1", "Veneto | 4"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));
		// filtra adds to the filters already set, so pool and wifi are required on top of the two
		// types, and Trentino-Alto Adige drops out.
		filtra(regioni, f -> {
			f.findViewById(R.id.cb_piscina).performClick();
			f.findViewById(R.id.cb_wifi).performClick();
		});
		assertEquals(List.of("Toscana | 1", "Veneto | 4"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));
		// Year-round opening leaves Veneto with 1 of its 4.
		filtra(regioni, f -> f.findViewById(R.id.rb_ap_annuale).performClick());
		assertEquals(List.of("Toscana | 1", "Veneto | 1"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));
		// Indice 4 dello spinner: campagna (bit 8)
		filtra(regioni, f -> ((Spinner) f.findViewById(R.id.spinner_posizione)).setSelection(4));
		assertEquals(List.of("Toscana | 1"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));

		// Toscana is the only row left, at position 0.
		tocca(regioni.get(), 0);
		// The controller is kept so that torna can bring the provinces screen back to the front
		// later.
		ActivityController<AcSelezioneProvince> province = controller(AcSelezioneProvince.class);
		assertEquals(List.of("Grosseto | 1"), righe(province.get(), R.id.lv_nome, R.id.lv_reccnt));
		tocca(province.get(), 0);
		// La lista della provincia arriva senza filtri: li applica la query locale
		AcListaCs lista = apri(AcListaCs.class);
		// One structure passes all four filters, matching the count of 1 shown for Grosseto.
		assertEquals(List.of("Agriturismo Poggio ai Lecci"), righe(lista, R.id.l_cs_nome));
		// Tornando indietro si riscaricano province e regioni con i loro totali
		torna(province);
		assertEquals("TOSCANA - 1 strutture", intestazione(province.get()));
		torna(regioni);
		assertEquals("Italia - 1 strutture", intestazione(regioni.get()));
		assertEquals(List.of("Toscana | 1"), righe(regioni.get(), R.id.lv_nome, R.id.lv_reccnt));
	}

	@Test
	public void cercaPerNome() {
		// Tab index 1 of TaRicerca holds CercaStruttura, and scheda checks the class in the tab's
		// Intent.
		CercaStruttura cerca = scheda(ricerca(), 1, CercaStruttura.class);
		AutoCompleteTextView campo = cerca.findViewById(R.id.ricerca_strutture_autocomplete);
		// I suggerimenti arrivano dal server al terzo carattere
		scrivi(campo, "Ca");
		// After two characters no adapter is set, so no suggestions have been loaded.
		assertNull(campo.getAdapter());
		scrivi(campo, "m");
		// The third character brings 8 suggestions.
		assertEquals(8, campo.getAdapter().getCount());
		assertEquals("Agricampeggio Fonte Vecchia", campo.getAdapter().getItem(0));
		assertTrue(campo.isPopupShowing());

		scrivi(campo, "peggio");
		cerca.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		AcListaCs lista = apri(AcListaCs.class);
		// The header pairs the typed text with 5 matches, and Agricampeggio shows that the text
		// can also match inside a word.
		assertEquals("Campeggio - 5 strutture", intestazione(lista));
		assertEquals(List.of("Campeggio Il Pino Marittimo", "Agricampeggio Fonte Vecchia", "Campeggio Bellavista",
				"Campeggio Spiaggia d'Oro", "Campeggio Lago Azzurro"), righe(lista, R.id.l_cs_nome));
	}

	@Test
	public void cercaPerCitta() {
		TaRicerca ricerca = ricerca();
		// The TaRicerca instance is kept so the city tab can be rebuilt later for the unknown-city
		// case.
		CercaCitta cerca = scheda(ricerca, 0, CercaCitta.class);
		AutoCompleteTextView campo = cerca.findViewById(R.id.ricerca_citta_autocomplete);
		scrivi(campo, "Laz");
		assertEquals(1, campo.getAdapter().getCount());
		// Taking the single suggestion verbatim gives the lookup an exact city name.
		campo.setText((String) campo.getAdapter().getItem(0));
		cerca.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		AcCercaEntroRaggio raggio = apri(AcCercaEntroRaggio.class);
		// The radius screen shows the chosen city as its reference and starts at 10 Km.
		assertEquals("Lazise", testo(raggio, R.id.calcolo_distanza_tvRiferimento));
		assertEquals("10 Km", testo(raggio, R.id.tvDistanza));
		raggio.findViewById(R.id.distanza_button_cerca).performClick();
		// The search is asynchronous; attendi delivers its result before the list is opened.
		attendi();
		AcListaCs lista = apri(AcListaCs.class);
		// Distanze dal server, la piu` vicina per prima
		assertEquals("Distanza in linea d'aria - 5 strutture", intestazione(lista));
		// Below 10000 m the distances show in metres, sorted nearest first.
		assertEquals(List.of("Area Sosta Lazise Porto | 291 mt", "Villaggio Riva Verde | 633 mt", "Camper Service Bardolino | 4899 mt",
				"Campeggio Lago Azzurro | 7979 mt", "Agriturismo Corte Moreniche | 9526 mt"), righe(lista, R.id.l_cs_nome, R.id.l_cs_distanza));

		// Comune sconosciuto: avviso, poi la scheda si chiude
		cerca = scheda(ricerca, 0, CercaCitta.class);
		campo = cerca.findViewById(R.id.ricerca_citta_autocomplete);
		// Padova has no match, so the search shows a dialog titled err_citta_non_trovata instead
		// of starting an activity.
		scrivi(campo, "Padova");
		cerca.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		assertEquals(cerca.getString(R.string.err_citta_non_trovata), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clicca(AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog finishes the tab activity.
		assertTrue(cerca.isFinishing());
	}

	// Il raggio scelto (km) arriva al server in metri; oltre 10000 m la distanza e` in km
	@Test
	public void raggioDiRicerca() {
		CercaCitta cerca = scheda(ricerca(), 0, CercaCitta.class);
		AutoCompleteTextView campo = cerca.findViewById(R.id.ricerca_citta_autocomplete);
		// With Bardolino as the reference, the same structures get different distances than from
		// Lazise.
		scrivi(campo, "Bardolino");
		cerca.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		AcCercaEntroRaggio raggio = apri(AcCercaEntroRaggio.class);
		// With the default radius only three structures fall inside.
		raggio.findViewById(R.id.distanza_button_cerca).performClick();
		attendi();
		assertEquals(List.of("Camper Service Bardolino | 290 mt", "Area Sosta Lazise Porto | 4413 mt", "Villaggio Riva Verde | 5314 mt"),
				righe(apri(AcListaCs.class), R.id.l_cs_nome, R.id.l_cs_distanza));

		((SeekBar) raggio.findViewById(R.id.gps_seekBar_distanza)).setProgress(20);
		// The label follows the SeekBar progress, so progress 20 reads 20 Km.
		assertEquals("20 Km", testo(raggio, R.id.tvDistanza));
		raggio.findViewById(R.id.distanza_button_cerca).performClick();
		attendi();
		// The first three rows are unchanged, and two farther rows are appended in order.
		assertEquals(List.of("290 mt", "4413 mt", "5314 mt", "12 Km", "13 Km"), righe(apri(AcListaCs.class), R.id.l_cs_distanza));
	}

	@Test
	public void serverNonRaggiungibile() throws Exception {
		Main main = avvia();
		// ferma stops the server so every request fails; the finally block restarts it so later
		// tests still reach it.
		ServerDati.ferma();
		try {
			// Lista: avviso di errore di connessione e nessuna riga
			main.findViewById(R.id.main_but_regioni).performClick();
			AcSelezioneRegioni regioni = apri(AcSelezioneRegioni.class);
			// The failed load shows err_fill_db_1 as a toast and leaves the ListView with no
			// adapter.
			assertEquals(main.getString(R.string.err_fill_db_1), ShadowToast.getTextOfLatestToast());
			assertNull(((ListView) regioni.findViewById(R.id.list_selezione)).getAdapter());
			// Mappa: nessun marker e lo stesso avviso
			ShadowToast.reset();
			// The toast was reset first, so the assertion below sees a toast raised by the map
			// itself.
			shadowOf(regioni).clickMenuItem(R.id.abMap);
			apri(AcClusterMap.class);
			assertEquals(main.getString(R.string.err_fill_db_1), ShadowToast.getTextOfLatestToast());

			// POST: POST_TIMEOUT porta ad account_err anche con l'account giusto, senza avviso
			shadowOf(main).clickMenuItem(R.id.action_setup);
			AcImpostazioni impostazioni = apri(AcImpostazioni.class);
			// preferenza writes the email and the password into their EditTextPreference dialogs
			// and confirms each one.
			preferenza(impostazioni, R.string.EMAIL_PREF_KEY, "mario.rossi@example.com");
			preferenza(impostazioni, R.string.PWD_PREF_KEY, "campeggio1");
			ShadowToast.reset();
			// Passing null only taps the account-check preference, with no text to write.
			preferenza(impostazioni, R.string.ACC_VER_PREF_KEY, null);
			// The outcome arrives as a dialog message, not as a toast.
			assertEquals(main.getString(R.string.account_err), messaggio());
			assertNull(ShadowToast.getTextOfLatestToast());
			// The flag is read with a default of true, so false proves it was stored as
			// unverified.
			assertFalse(Main.sPref.getBoolean(main.getString(R.string.ACC_VER_PREF_KEY), true));
		} finally {
			ServerDati.avvia();
		}
	}

	// Main -> "Regioni", tenendo il controller per tornare alla lista
	private static ActivityController<AcSelezioneRegioni> regioni() {
		// Each call clicks Regioni on a freshly built Main.
		avvia().findViewById(R.id.main_but_regioni).performClick();
		return controller(AcSelezioneRegioni.class);
	}

	// Main -> "Cerca"
	private static TaRicerca ricerca() {
		avvia().findViewById(R.id.main_but_ricerca).performClick();
		return apri(TaRicerca.class);
	}

	// Come apri(), ma restituisce il controller dell'activity
	private static <T extends Activity> ActivityController<T> controller(Class<T> classe) {
		// getNextStartedActivity takes the Intent off the same queue that apri reads, so each
		// started activity can be consumed only once.
		Intent intent = prossimoIntent();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		// setup runs create, start, resume and visible, as for an activity launched by the system.
		ActivityController<T> controller = Robolectric.buildActivity(classe, intent).setup();
		attendi();
		return controller;
	}

	// L'activity torna in primo piano (ritorno da quella aperta sopra)
	private static void torna(ActivityController<?> controller) {
		// A pause followed by a resume runs the activity's resume path without recreating it.
		controller.pause().resume();
		attendi();
	}

	// Apre i filtri dal menu della lista, li cambia e torna indietro
	private static void filtra(ActivityController<?> lista, Consumer<AcFiltri> scelte) {
		shadowOf(lista.get()).clickMenuItem(R.id.action_filtri);
		AcFiltri filtri = apri(AcFiltri.class);
		// The lambda clicks widgets on the AcFiltri instance, and attendi then runs any work those
		// clicks posted.
		scelte.accept(filtri);
		attendi();
		// The Home item must finish AcFiltri, which is asserted before the list is resumed.
		shadowOf(filtri).clickMenuItem(android.R.id.home);
		assertTrue(filtri.isFinishing());
		torna(lista);
	}

	// Tocca la preferenza; con un testo lo scrive nel suo dialog e conferma
	private static void preferenza(AcImpostazioni impostazioni, int chiave, String testo) {
		// The preference is looked up by its key string, then matched among the ListView items by
		// reference.
		Object preferenza = impostazioni.findPreference(impostazioni.getString(chiave));
		ListView lv = impostazioni.getListView();
		// populateItems lays out the list so that its items can be clicked.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) == preferenza) shadowOf(lv).performItemClick(i);
		attendi();
		if (testo == null) return;
		((EditTextPreference) preferenza).getEditText().setText(testo);
		clicca(AlertDialog.BUTTON_POSITIVE);
	}

	// Scrive un carattere alla volta, come dalla tastiera
	private static void scrivi(TextView campo, String testo) {
		// Each character gets its own append and idle, so the text watchers see every length;
		// cercaPerNome relies on this to tell two typed characters from three.
		for (char c : testo.toCharArray()) {
			campo.append(String.valueOf(c));
			attendi();
		}
	}

	/**
	 * This is the header of the list screens, for example "Italia - 15 strutture".
	 */
	private static String intestazione(Activity activity) {
		return testo(activity, R.id.list_tv_num_rec);
	}

	// Testi delle righe della lista, i campi separati da " | "
	private static List<String> righe(Activity activity, int... campi) {
		ListView lv = activity.findViewById(R.id.list_selezione);
		// Without populateItems the ListView would have no children, and righe would return an
		// empty list.
		shadowOf(lv).populateItems();
		List<String> righe = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			StringJoiner riga = new StringJoiner(" | ");
			// Every requested id must be a TextView in every row, or the cast fails.
			for (int campo : campi) riga.add(((TextView) lv.getChildAt(i).findViewById(campo)).getText());
			righe.add(riga.toString());
		}
		return righe;
	}
}
