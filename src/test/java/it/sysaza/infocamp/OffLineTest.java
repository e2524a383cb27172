/*
 * Robolectric tests for subscriber mode, where searches read the local aree and comuni tables
 * filled by the data update. Most tests start with conDati, which starts a subscribed app and
 * downloads the data, then open a screen, drive it with clicks and read texts and list rows back.
 * Row counts come straight from Main.db and the saved date and version from Main.sPref, so
 * datiLocali sums up the local state in one string. Failure cases call ServerDati.ferma and
 * restart it with ServerDati.avvia in a finally block, and annulla runs the download on a real
 * thread so it can be cancelled midway.
 */
package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import serverdati.ServerDati;

// Ricerche e aggiornamento dei dati con l'abbonamento annuale: i dati vengono dalle tabelle locali aree e comuni
public class OffLineTest extends ProvaApp {

	/**
	 * Shared start for tests that need local data: subscribed app, then one full download.
	 */
	private static Main conDati() {
		Main main = avviaAbbonato();
		scaricaDati(main);
		return main;
	}

	private static int righe(String tabella) {
		// COUNT(*) always yields one row, so the result of moveToNext is not checked;
		// try-with-resources closes the cursor.
		try (Cursor c = Main.db.rawQuery("SELECT COUNT(*) FROM " + tabella, null)) {
			c.moveToNext();
			return c.getInt(0);
		}
	}

	// Righe di aree e comuni, data dei dati e versione dei comuni
	private static String datiLocali() {
		// Format is aree rows, comuni rows, saved date and comuni version, e.g. 15, 13, the date,
		// 3; unset values give an empty date and 0.
		return righe("aree") + " " + righe("comuni") + " " + Main.sPref.getString(testo(R.string.DATA_DATI_PREF_KEY), "") + " "
				+ Main.sPref.getInt(testo(R.string.VERSIONE_DB_COMUNI_PREF_KEY), 0);
	}

	private static String testo(int id) {
		// Resolves string resources through Main.res rather than through a context.
		return Main.res.getString(id);
	}

	// Le righe della lista: i testi delle viste indicate, "|" tra le righe
	private static String lista(Activity a, int... id) {
		// Columns within a row are joined by a space, rows by "|"; a view id absent from a row
		// makes the cast and getText throw.
		ListView lv = a.findViewById(R.id.list_selezione);
		shadowOf(lv).populateItems();
		List<String> righe = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			List<String> r = new ArrayList<>();
			for (int v : id) r.add(((TextView) lv.getChildAt(i).findViewById(v)).getText().toString());
			righe.add(String.join(" ", r));
		}
		return String.join("|", righe);
	}

	// L'utente torna alla schermata (da AcFiltri)
	private static void riprendi(Activity a) {
		// Calls onResume directly so the screen can pick up filters changed in AcFiltri.
		new Instrumentation().callActivityOnResume(a);
	}

	// Scheda della ricerca dalla home
	private static <T extends Activity> T ricerca(Main main, int scheda, Class<T> classe) {
		// Tab index follows the order Città, Nome, Mappa, GPS checked in schedeDiRicerca.
		main.findViewById(R.id.main_but_ricerca).performClick();
		return scheda(apri(TaRicerca.class), scheda, classe);
	}

	// Ricerca per citta`: schermata del raggio
	private static AcCercaEntroRaggio raggio(Main main, String citta) {
		// Types the city in the autocomplete and presses search; the radius screen is expected
		// next.
		CercaCitta cc = ricerca(main, 0, CercaCitta.class);
		((AutoCompleteTextView) cc.findViewById(R.id.ricerca_citta_autocomplete)).setText(citta);
		cc.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		return apri(AcCercaEntroRaggio.class);
	}

	private static AcListaCs cercaEntro(AcCercaEntroRaggio r) {
		// attendi comes before apri so the list started by the search is there to open.
		r.findViewById(R.id.distanza_button_cerca).performClick();
		attendi();
		return apri(AcListaCs.class);
	}

	@Test
	public void aggiornaDatiScaricaAreeEComuni() {
		conDati();
		assertEquals(testo(R.string.completato_con_successo), messaggio());
		assertEquals("15 13 2024-06-01 3", datiLocali());
	}

	@Test
	public void aggiornaDatiConServerFermoTieneIDati() throws Exception {
		Main main = conDati();
		ServerDati.ferma();
		try {
			scaricaDati(main);
			assertEquals(testo(R.string.err_fill_db_1), messaggio());
		} finally {
			// Restarted in finally so a failed assertion does not leave the server down for later
			// tests.
			ServerDati.avvia();
		}
		assertEquals("15 13 2024-06-01 3", datiLocali());
	}

	@Test
	public void annullaDuranteLoScaricamento() throws Exception {
		Main main = avviaAbbonato();
		// Dopo che ha letto data e versione dal server, mentre scarica le aree
		annulla(main, task -> ReflectionHelpers.getField(task, "dataDati") != null && statoDo() >= 50);
		assertEquals(testo(R.string.err_fill_db_12), messaggio());
		assertEquals(0, righe("aree"));
		// Il download seguente scarica anche i comuni (prima restavano vuoti)
		scaricaDati(main);
		assertEquals(13, righe("comuni"));
		// Mentre chiede data e versione al server (stati 40-42) i dati restano
		annulla(main, task -> statoDo() <= 42);
		assertEquals(testo(R.string.err_fill_db_2), messaggio());
		assertEquals("15 13 2024-06-01 3", datiLocali());
	}

	// "Aggiornamento dati" con il download in un thread a parte, come sul telefono: "Annulla" della
	// barra di avanzamento appena il task e` al punto indicato
	private static void annulla(Main main, Predicate<Object> punto) throws Exception {
		// One-slot array so the executor lambda can store the worker thread.
		Thread[] lavoro = new Thread[1];
		// Each task gets its own thread, so this thread stays free to press Annulla while the task
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(r -> (lavoro[0] = new Thread(r)).start());
		shadowOf(main).clickMenuItem(R.id.action_agg_dati);
		AcAggiornamentoDati agg = apri(AcAggiornamentoDati.class);
		agg.findViewById(R.id.agg_dati_button_continua).performClick();
		// The task object is read once; the predicate then polls its fields and the static
		// statoDo.
		Object task = ReflectionHelpers.getField(agg, "atFillDb");
		// Spins until the point is reached; if the worker ends first, Annulla is pressed anyway.
		while (lavoro[0].isAlive() && !punto.test(task))
			Thread.yield();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// attendi runs on both sides of join so work posted during and after the task is
		// processed.
		attendi();
		lavoro[0].join();
		attendi();
		// Back to inline execution so later downloads in the same test run synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static int statoDo() {
		// statoDo is a static field of AtFillDb, shared by every task instance.
		return ReflectionHelpers.getStaticField(AtFillDb.class, "statoDo");
	}

	@Test
	public void sfogliaRegioniProvinceListaDettaglio() {
		conDati().findViewById(R.id.main_but_regioni).performClick();
		AcSelezioneRegioni reg = apri(AcSelezioneRegioni.class);
		assertEquals("Italia - 15 strutture", testo(reg, R.id.list_tv_num_rec));
		// Regions come in name order, so row 3 is Veneto.
		assertEquals("Sicilia 1|Toscana 4|Trentino-Alto Adige 2|Veneto 8", lista(reg, R.id.lv_nome, R.id.lv_reccnt));
		tocca(reg, 3);
		AcSelezioneProvince prov = apri(AcSelezioneProvince.class);
		assertEquals("VENETO - 8 strutture", testo(prov, R.id.list_tv_num_rec));
		assertEquals("Venezia 2|Verona 6", lista(prov, R.id.lv_nome, R.id.lv_reccnt));
		tocca(prov, 1);
		AcListaCs cs = apri(AcListaCs.class);
		assertEquals("VENETO - Verona - 6 strutture", testo(cs, R.id.list_tv_num_rec));
		assertEquals("Camper Service Bardolino CAMPER SERVICE - LAGO Gratuita|Villaggio Riva Verde CAMPEGGIO - LAGO 43€"
				+ "|Area Sosta Lazise Porto AREA ATTREZZATA - CITTÀ 15€|Campeggio Lago Azzurro CAMPEGGIO - LAGO 34,5€"
				+ "|Agriturismo Corte Moreniche AGRITURISMO - COLLINA 78€|Parcheggio Stadio PARCHEGGIO - CITTÀ n.d.",
				lista(cs, R.id.l_cs_nome, R.id.l_cs_tipo_pos, R.id.l_cs_prezzo));
		// Row 5 is the last row, Parcheggio Stadio.
		tocca(cs, 5);
		assertEquals("Parcheggio Stadio", testo(apri(AcDettaglioCs.class), R.id.nome));
	}

	@Test
	public void filtriCambianoConteggiEListe() {
		conDati().findViewById(R.id.main_but_regioni).performClick();
		AcSelezioneRegioni reg = apri(AcSelezioneRegioni.class);
		shadowOf(reg).clickMenuItem(R.id.action_filtri);
		AcFiltri filtri = apri(AcFiltri.class);
		filtri.findViewById(R.id.cb_t_campeggio).performClick();
		riprendi(reg);
		assertEquals("Italia - 5 strutture", testo(reg, R.id.list_tv_num_rec));
		assertEquals("Toscana 1|Trentino-Alto Adige 1|Veneto 3", lista(reg, R.id.lv_nome, R.id.lv_reccnt));
		assertEquals(testo(R.string.FILTRI_ATTIVATI), reg.getActionBar().getSubtitle());
		assertNotNull(reg.findViewById(R.id.list_tv_num_rec).getAnimation());
		// Il reset di AcFiltri toglie anche la spunta
		shadowOf(filtri).clickMenuItem(R.id.action_cancella_filtri);
		assertFalse(((CheckBox) filtri.findViewById(R.id.cb_t_campeggio)).isChecked());
		riprendi(reg);
		assertEquals("Italia - 15 strutture", testo(reg, R.id.list_tv_num_rec));
		assertNull(reg.getActionBar().getSubtitle());
		assertNull(reg.findViewById(R.id.list_tv_num_rec).getAnimation());
		// Apertura tutto l'anno, fino alla lista; il reset della lista la riporta intera
		filtri.findViewById(R.id.rb_ap_annuale).performClick();
		riprendi(reg);
		assertEquals("Toscana 2|Veneto 4", lista(reg, R.id.lv_nome, R.id.lv_reccnt));
		// With the year-round filter only Toscana and Veneto remain, so Veneto is row 1 and Verona
		// row 0.
		tocca(reg, 1);
		tocca(apri(AcSelezioneProvince.class), 0);
		AcListaCs cs = apri(AcListaCs.class);
		assertEquals("VENETO - Verona - 4 strutture", testo(cs, R.id.list_tv_num_rec));
		assertEquals(testo(R.string.FILTRI_ATTIVATI), cs.getActionBar().getSubtitle());
		// action_filtri_off brings the full list back and clears the subtitle.
		shadowOf(cs).clickMenuItem(R.id.action_filtri_off);
		assertEquals("VENETO - Verona - 6 strutture", testo(cs, R.id.list_tv_num_rec));
		assertNull(cs.getActionBar().getSubtitle());
	}

	@Test
	public void maschereEPosizioniDeiFiltri() {
		CercaStruttura cs = ricerca(conDati(), 1, CercaStruttura.class);
		cs.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		AcListaCs lista = apri(AcListaCs.class);
		shadowOf(lista).clickMenuItem(R.id.action_filtri);
		AcFiltri filtri = apri(AcFiltri.class);
		// Ogni voce dello spinner elenca solo le strutture in quella posizione
		Spinner sp = filtri.findViewById(R.id.spinner_posizione);
		// Expected count per spinner index; index 0 (15, no filter) is skipped because the loop
		// starts at 1.
		int[] quante = {15, 1, 2, 2, 1, 1, 0, 4, 4, 0};
		for (int i = 1; i < quante.length; i++) {
			sp.setSelection(i);
			attendi();
			riprendi(lista);
			assertEquals(" - " + quante[i] + " strutture", testo(lista, R.id.list_tv_num_rec));
			// Each row's tipo_pos text must end with " - " plus the selected position in upper
			// case.
			String pos = " - " + sp.getSelectedItem().toString().toUpperCase();
			if (quante[i] > 0)
				for (String r : lista(lista, R.id.l_cs_tipo_pos).split("\\|")) assertTrue(r + pos, r.endsWith(pos));
		}
		// Reset before the type and service checks so the position filter does not carry over.
		shadowOf(filtri).clickMenuItem(R.id.action_cancella_filtri);
		attendi();
		// Tipologie: basta una; servizi: tutti quelli spuntati
		filtri.findViewById(R.id.cb_t_campeggio).performClick();
		filtri.findViewById(R.id.cb_t_agriturismo).performClick();
		riprendi(lista);
		// Campeggio or agriturismo gives 8: any one ticked type is enough.
		assertEquals(" - 8 strutture", testo(lista, R.id.list_tv_num_rec));
		shadowOf(filtri).clickMenuItem(R.id.action_cancella_filtri);
		filtri.findViewById(R.id.cb_pagamento).performClick();
		filtri.findViewById(R.id.cb_piscina).performClick();
		riprendi(lista);
		assertEquals(" - 5 strutture", testo(lista, R.id.list_tv_num_rec));
	}

	@Test
	public void schedeDiRicerca() {
		avviaAbbonato().findViewById(R.id.main_but_ricerca).performClick();
		// tabSpecs is read by reflection to get every tab in order with its label and activity.
		List<TabHost.TabSpec> schede = ReflectionHelpers.getField(shadowOf(apri(TaRicerca.class).getTabHost()), "tabSpecs");
		List<String> viste = new ArrayList<>();
		for (TabHost.TabSpec s : schede)
			viste.add(shadowOf(s).getIndicatorLabel() + " " + shadowOf(s).getContentAsIntent().getComponent().getShortClassName());
		// Four tabs: no route tab in a non-debug build.
		assertEquals("[Città .CercaCitta, Nome .CercaStruttura, Mappa .CercaMappa, GPS .AcCercaGps]", viste.toString());
	}

	@Test
	public void cercaPerCittaEntroIlRaggio() {
		Main main = conDati();
		CercaCitta cc = ricerca(main, 0, CercaCitta.class);
		AutoCompleteTextView ac = cc.findViewById(R.id.ricerca_citta_autocomplete);
		// All 13 comuni are offered, BARDOLINO first.
		assertEquals(13, ac.getAdapter().getCount());
		assertEquals("BARDOLINO", ac.getAdapter().getItem(0));
		// Un comune che non c'e`: avviso, poi la scheda si chiude
		ac.setText("ROMA");
		cc.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		assertEquals(testo(R.string.err_citta_non_trovata), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clicca(AlertDialog.BUTTON_POSITIVE);
		// After OK the city tab is finishing.
		assertTrue(cc.isFinishing());
		AcCercaEntroRaggio r = raggio(main, "Peschiera del Garda");
		// Default radius is 10 Km.
		assertEquals("10 Km", testo(r, R.id.tvDistanza));
		AcListaCs lista = cercaEntro(r);
		assertEquals(testo(R.string.tit_dist_l_aria) + " - 4 strutture", testo(lista, R.id.list_tv_num_rec));
		// Rows in ascending air distance from Peschiera del Garda.
		assertEquals("Campeggio Lago Azzurro 629 mt|Agriturismo Corte Moreniche 2364 mt|Villaggio Riva Verde 7590 mt|Area Sosta Lazise Porto 8202 mt",
				lista(lista, R.id.l_cs_nome, R.id.l_cs_distanza));
		// Con 20 Km entra anche Bardolino, in chilometri
		((SeekBar) r.findViewById(R.id.gps_seekBar_distanza)).setProgress(20);
		assertTrue(lista(cercaEntro(r), R.id.l_cs_nome, R.id.l_cs_distanza).endsWith("8202 mt|Camper Service Bardolino 12 Km"));
	}

	@Test
	public void cercaPerNome() {
		CercaStruttura cs = ricerca(conDati(), 1, CercaStruttura.class);
		AutoCompleteTextView ac = cs.findViewById(R.id.ricerca_strutture_autocomplete);
		// All 15 structure names are offered.
		assertEquals(15, ac.getAdapter().getCount());
		// The match is not only on the first word: Agricampeggio Fonte Vecchia is among the five.
		ac.setText("Campeggio");
		cs.findViewById(R.id.ricerca_citta_button_cerca).performClick();
		AcListaCs lista = apri(AcListaCs.class);
		assertEquals("Campeggio - 5 strutture", testo(lista, R.id.list_tv_num_rec));
		assertEquals("Campeggio Il Pino Marittimo|Agricampeggio Fonte Vecchia|Campeggio Bellavista|Campeggio Spiaggia d'Oro|Campeggio Lago Azzurro",
				lista(lista, R.id.l_cs_nome));
	}

	@Test
	public void distanzaStradaleSenzaAcquistoLoPropone() {
		AcCercaEntroRaggio r = raggio(conDati(), "LAZISE");
		r.findViewById(R.id.gps_check_en_stradale).performClick();
		assertEquals(testo(R.string.msg_road_d_p), messaggio());
		clicca(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Main.inAppIsDistStrada);
		assertEquals(testo(R.string.tit_dist_l_aria) + " - 5 strutture", testo(cercaEntro(r), R.id.list_tv_num_rec));
	}

	@Test
	public void distanzaStradale() throws Exception {
		// The distanza_stradale product is added to the purchases before conDati starts the app.
		acquisti().add("distanza_stradale");
		AcCercaEntroRaggio r = raggio(conDati(), "LAZISE");
		r.findViewById(R.id.gps_check_en_stradale).performClick();
		AcListaCs lista = cercaEntro(r);
		assertEquals(testo(R.string.tit_dist_strada) + " - 5 strutture", testo(lista, R.id.list_tv_num_rec));
		// Road order differs from air order: around Lazise, its own area comes first at 291 m.
		assertEquals("Area Sosta Lazise Porto 291 mt|Villaggio Riva Verde 633 mt|Camper Service Bardolino 4899 mt|Campeggio Lago Azzurro 7979 mt"
				+ "|Agriturismo Corte Moreniche 9526 mt", lista(lista, R.id.l_cs_nome, R.id.l_cs_distanza));
		// Senza il servizio: errore, poi la lista in linea d'aria
		ServerDati.ferma();
		try {
			r.findViewById(R.id.distanza_button_cerca).performClick();
			attendi();
			assertEquals(testo(R.string.err_distanza_stradale), messaggio());
			clicca(AlertDialog.BUTTON_POSITIVE);
			assertEquals(testo(R.string.tit_dist_l_aria) + " - 5 strutture", testo(apri(AcListaCs.class), R.id.list_tv_num_rec));
		} finally {
			ServerDati.avvia();
		}
	}

	@Test
	public void cercaConIlGps() {
		Main main = conDati();
		// The LocationManager shadow switches the provider and delivers simulated fixes.
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// GPS off: opening the GPS tab shows alert_gps_disabilitato.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ricerca(main, 3, AcCercaGps.class);
		assertEquals(testo(R.string.alert_gps_disabilitato), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// GPS acceso e una posizione
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AcCercaGps ag = ricerca(main, 3, AcCercaGps.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(45.5054321);
		l.setLongitude(10.7325678);
		// 10 m/s is shown as 36.0 km/h (10 × 3.6); coordinates with five decimals, 45.5054321 as
		// 45.50543, altitude and accuracy in whole metres, 123.4 as 123.
		l.setSpeed(10);
		l.setAltitude(123.4);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		gps.simulateLocation(l);
		attendi();
		assertEquals("45.50543 10.73257 36.0 km/h 123 m 5 m", String.join(" ", testo(ag, R.id.tvLatitudine), testo(ag, R.id.tvLongitudine),
				testo(ag, R.id.tvVelocita), testo(ag, R.id.tvQuota), testo(ag, R.id.tvAccuratezza)));
		// Il pulsante cerca attorno alla posizione (Lazise)
		ag.findViewById(R.id.gps_button_cerca).performClick();
		AcCercaEntroRaggio r = apri(AcCercaEntroRaggio.class);
		// The reference of a GPS search is the gps_posizione text, not coordinates.
		assertEquals(testo(R.string.gps_posizione), testo(r, R.id.calcolo_distanza_tvRiferimento));
		// Only the first row: the nearest structure, 290 mt from the fix in air distance.
		assertEquals("Area Sosta Lazise Porto 290 mt", lista(cercaEntro(r), R.id.l_cs_nome, R.id.l_cs_distanza).split("\\|")[0]);
	}

	@Test
	public void informazioniPerGliAbbonati() {
		shadowOf(conDati()).clickMenuItem(R.id.action_info);
		AcInformazioni info = apri(AcInformazioni.class);
		// Version code, version name, database version and update date, joined by spaces.
		assertEquals("1 1.0 1 2024-06-01", String.join(" ", testo(info, R.id.info_num_ver), testo(info, R.id.info_nome_ver),
				testo(info, R.id.info_db_ver), testo(info, R.id.info_data_agg)));
		// The data size must be a positive whole number of Kb without a leading zero.
		assertTrue(testo(info, R.id.info_dim_dati).matches("[1-9]\\d* Kb"));
		// The legend WebView is expected to load the Italian help asset.
		assertEquals("file:///android_asset/help_it.html", shadowOf((WebView) info.findViewById(R.id.legenda_wv1)).getLastLoadedUrl());
	}
}
