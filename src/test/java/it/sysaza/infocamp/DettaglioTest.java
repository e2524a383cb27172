/*
 * Drives the detail screen and the features around it through the UI. lista walks from Main
 * through region and province to the structure list, dettaglio taps one id and opens its detail,
 * and the assertions read view texts through testi. Tests share Main's static state, such as sPref
 * and mInterstitialAd, so ad shows and rating requests accumulate across the calls of one test.
 * Votes and favourite imports need a verified account, so those tests first go through verifica,
 * which writes the email and password preferences and taps the verify entry.
 */
package it.sysaza.infocamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Dettaglio online e da link, preferiti, voti, impostazioni, pubblicita`, voto all'app
public class DettaglioTest extends ProvaApp {

	/**
	 * Email of the account that verifies with password campeggio1 here; reused for settings and
	 * votes.
	 */
	private static final String MARIO = "mario.rossi@example.com";

	@Test
	public void dettaglioConPrezziEContatti() {
		// Detail of id 1 in Verona, the fully filled structure: every section, price and contact
		// button is checked on it.
		AcDettaglioCs d = dettaglio(lista(avvia(), "Veneto", "Verona"), 1);
		assertEquals("Campeggio Lago Azzurro|CAMPEGGIO - LAGO|Apertura stagionale|Via Lungolago 12\nPeschiera del Garda\n"
				+ "Verona - Veneto|www.lagoazzurro.example\n\ninfo@lagoazzurro.example\n\n045. 75.501.23|Campeggio in riva al lago "
				+ "con spiaggia privata e piscina.|2024-05-10", testi(d, R.id.nome, R.id.tipologia, R.id.apertura, R.id.indirizzo,
				R.id.contatti, R.id.descrizione, R.id.data_ver));
		assertEquals("Gradi decimali\n(45,442100) (10,684300)\n\nGradi, minuti e secondi\n(N 45°26'31\") (E 10°41'03\")\n\n"
				+ "Gradi e minuti decimali\n(N 45°26,5260') (E 10°41,0580')", testi(d, R.id.det_cs_coordinate));
		assertEquals("- POZZETTO DI SCARICO\n- BAR\n- RISTORAZIONE\n- WI-FI\n- ANIMALI AMMESSI\n- PISCINA\n- SPIAGGIA PRIVATA\n"
				+ "- MARKET\n- ELETTRICITÀ\n- WC\n- DOCCE CALDE\n- A PAGAMENTO", testi(d, R.id.servizi));
		// Una piazzola, due adulti e un bambino
		assertEquals("34,5€|12,5€|8,5€|5€", testi(d, R.id.prezzo_totale, R.id.prezzo_piazzola, R.id.prezzo_adulto, R.id.prezzo_bambino));
		// Delta 0 requires the rating bar to hold exactly 4.5.
		assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.det_cs_ratingBar)).getRating(), 0);

		// Le frecce chiudono e riaprono coordinate e contatti
		d.findViewById(R.id.hide_coordinate).performClick();
		// Two clicks on the contacts arrow close and reopen it, while the single click on
		// coordinates leaves them hidden.
		d.findViewById(R.id.hide_contatti).performClick();
		d.findViewById(R.id.hide_contatti).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.det_cs_coordinate).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.contatti).getVisibility());

		d.findViewById(R.id.but_telefono).performClick();
		// The tel: URI differs from the displayed number, so this pins the app's conversion of the
		// shown text.
		assertEquals("tel:045 7550123", prossimoIntent().getDataString());
		d.findViewById(R.id.but_mail).performClick();
		// The mail button goes through a chooser, so the address list is read from the wrapped
		// intent via scelto.
		assertArrayEquals(new String[] {"info@lagoazzurro.example"}, scelto().getStringArrayExtra(Intent.EXTRA_EMAIL));
		d.findViewById(R.id.but_web).performClick();
		assertEquals("http://www.lagoazzurro.example", prossimoIntent().getDataString());
		d.findViewById(R.id.but_foto).performClick();
		assertEquals("foto_img.php?id=1", apri(AcWebView.class).getIntent().getStringExtra("webPage"));
		// Navigatore: navigazione Google o qualunque app per geo:
		View navigatore = ((ViewGroup) d.findViewById(R.id.but_map).getParent()).getChildAt(1);
		// The same navigator button is clicked twice: POSITIVE in its dialog picks the
		// google.navigation URI, NEGATIVE the generic geo: URI, both with plain decimal
		// coordinates.
		navigatore.performClick();
		clicca(AlertDialog.BUTTON_POSITIVE);
		assertEquals("google.navigation:q=45.4421,10.6843", prossimoIntent().getDataString());
		navigatore.performClick();
		clicca(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("geo:45.4421,10.6843", prossimoIntent().getDataString());
		shadowOf(d).clickMenuItem(R.id.action_share);
		// The shared text starts with the detail link and a newline; linkCondivisoApreIlDettaglio
		// checks opening that same link form from outside.
		assertTrue(scelto().getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.detailsite.example/dettaglio.php?id=1\n"));
	}

	@Test
	public void dettaglioGratuitoSenzaPrezziNeCoordinate() {
		Main main = avvia();
		// Pagamento senza prezzi
		AcDettaglioCs d = dettaglio(lista(main, "Veneto", "Verona"), 6);
		// Id 6 is a paying structure with no prices, so only this text stands where the prices
		// would be.
		assertEquals("Prezzi non disponibili", testi(d, R.id.testoPrezzi));
		// Gratuita, senza coordinate, contatti, foto ne' voti
		d = dettaglio(lista(main, "Toscana", "Siena"), 14);
		assertEquals("AGRITURISMO - COLLINA|Apertura sconosciuta|Struttura gratuita|Coordinate non disponibili|- ANIMALI AMMESSI\n- WC",
				testi(d, R.id.tipologia, R.id.apertura, R.id.testoPrezzi, R.id.det_cs_coordinate, R.id.servizi));
		// For id 14 the price table and all four contact and photo buttons are GONE, while viewing
		// votes is disabled rather than hidden.
		for (int pulsante : new int[] {R.id.tabellaPrezzi, R.id.but_telefono, R.id.but_mail, R.id.but_web, R.id.but_foto})
			assertEquals(View.GONE, d.findViewById(pulsante).getVisibility());
		assertFalse(d.findViewById(R.id.but_vedi_voti).isEnabled());
	}

	@Test
	@Config(qualifiers = "en")
	public void traduzioneOffertaFuoriDallItalia() {
		// Under the en qualifier the language is not Italian, so the detail shows the settings
		// item and offers the translation purchase.
		AcDettaglioCs d = dettaglio(lista(avvia(), "Veneto", "Verona"), 1);
		assertTrue(shadowOf(d).getOptionsMenu().findItem(R.id.action_setup).isVisible());
		assertEquals(View.VISIBLE, d.findViewById(R.id.but_ac_trad).getVisibility());
		d.findViewById(R.id.but_ac_trad).performClick();
		assertEquals(d.getString(R.string.msg_traduzione), messaggio());
		// La fatturazione risponde "non pagato": nulla si sblocca
		clicca(AlertDialog.BUTTON_POSITIVE);
		// Main rereads inAppIsTraduzione only after a purchase that went through, so it stays
		// false.
		assertFalse(Main.inAppIsTraduzione);
	}

	@Test
	public void linkCondivisoApreIlDettaglio() {
		// The link must resolve to Main, since Main.initInAppBilling reads its id query parameter
		// and opens AcDettaglioCs with daLink.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.detailsite.example/dettaglio.php?id=3"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(Main.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link, 0).activityInfo.name);
		Robolectric.buildActivity(Main.class, link).setup();
		// Nothing is started before the EULA is accepted; the detail follows only the positive
		// click.
		assertNull(prossimoIntent());
		clicca(AlertDialog.BUTTON_POSITIVE);
		// Nessuna lista aperta: il dettaglio (daLink) arriva dal server
		assertEquals("Villaggio Riva Verde|Via Gardesana 88\nLazise\nVerona - Veneto",
				testi(apri(AcDettaglioCs.class), R.id.nome, R.id.indirizzo));
	}

	@Test
	public void preferitoConNotaTraUnaperturaEAltra() {
		// Favourite flag and note must survive reopening the detail of id 3, since each dettaglio
		// call opens a fresh AcDettaglioCs.
		AcListaCs lista = lista(avvia(), "Veneto", "Verona");
		AcDettaglioCs d = dettaglio(lista, 3);
		assertPreferito(d, false, "");
		d.findViewById(R.id.cb_preferito).performClick();
		// The first click on but_modifica allows typing the note; the second saves it, and the
		// label returns to Modifica.
		d.findViewById(R.id.but_modifica).performClick();
		((TextView) d.findViewById(R.id.et_pref_note)).setText("Piazzola in riva");
		d.findViewById(R.id.but_modifica).performClick();
		assertEquals("Modifica", testi(d, R.id.but_modifica));
		d = dettaglio(lista, 3);
		assertPreferito(d, true, "Piazzola in riva");
		// Tolto resta tolto; rimesso, torna la nota salvata
		d.findViewById(R.id.cb_preferito).performClick();
		// Unchecking empties the shown note and disables editing; assertPreferito checks both
		// together.
		assertPreferito(d, false, "");
		d = dettaglio(lista, 3);
		assertPreferito(d, false, "");
		d.findViewById(R.id.cb_preferito).performClick();
		assertPreferito(d, true, "Piazzola in riva");
		assertPreferito(dettaglio(lista, 3), true, "Piazzola in riva");
	}

	@Test
	public void votoConAccountVerificato() {
		AcDettaglioCs d = dettaglio(lista(avvia(), "Veneto", "Verona"), 1);
		View vota = ((ViewGroup) d.findViewById(R.id.but_vedi_voti).getParent()).getChildAt(0);
		// Senza account verificato: solo l'avviso, che puo` portare alle impostazioni
		d.findViewById(R.id.but_vedi_voti).performClick();
		assertEquals(d.getString(R.string.account_non_ver), messaggio());
		clicca(AlertDialog.BUTTON_POSITIVE);
		vota.performClick();
		clicca(AlertDialog.BUTTON_NEGATIVE);
		// Negative on the warning starts nothing and stays on the detail.
		assertNull(prossimoIntent());
		vota.performClick();
		clicca(AlertDialog.BUTTON_POSITIVE);
		// Positive opens the settings, where verifica verifies the account; imp is kept to change
		// the password later.
		AcImpostazioni imp = verifica(apri(AcImpostazioni.class), MARIO, "campeggio1");

		// Lo stesso voto e commento di Mario: i dati del server non cambiano
		vota.performClick();
		AcInsVoto voto = apri(AcInsVoto.class);
		invia(voto);
		assertEquals(d.getString(R.string.valutazione_ok), messaggio());
		clicca(AlertDialog.BUTTON_POSITIVE);
		// A vote the server accepts closes AcInsVoto once the message is dismissed; the refused
		// vote below leaves it open.
		assertTrue(voto.isFinishing());
		d.findViewById(R.id.but_vedi_voti).performClick();
		// The vote list is a server page shown in AcWebView, passed as a relative webPage carrying
		// the structure id.
		assertEquals("view_rating.php?id=1", apri(AcWebView.class).getIntent().getStringExtra("webPage"));

		// Password cambiata dopo la verifica: il server rifiuta il voto
		((EditTextPreference) voce(imp, R.string.PWD_PREF_KEY)).setText("sbagliata");
		vota.performClick();
		voto = apri(AcInsVoto.class);
		invia(voto);
		// AcInsVoto still opens after the password change, so the vote is sent and only the
		// server's reply gives account_err.
		assertEquals(d.getString(R.string.account_err), messaggio());
		clicca(AlertDialog.BUTTON_POSITIVE);
		assertFalse(voto.isFinishing());
	}

	@Test
	public void impostazioniECodiciDellAccount() {
		Main main = avvia();
		shadowOf(main).clickMenuItem(R.id.action_setup);
		AcImpostazioni imp = apri(AcImpostazioni.class);
		// Password di Giulia per Mario, email vuota: errore e flag falso; Mario giusto alla fine
		String[] prove = {"giulia.bianchi@example.com", "tenda2024", MARIO, "tenda2024", "", "tenda2024", MARIO, "campeggio1"};
		// Pairs of email and password, stepping by two; i % 6 == 0 holds for i 0 and 6, the first
		// and last pairs, the only ones expected to verify.
		for (int i = 0; i < prove.length; i += 2) {
			verifica(imp, prove[i], prove[i + 1]);
			boolean ok = i % 6 == 0;
			assertEquals(imp.getString(ok ? R.string.account_ok : R.string.account_err), messaggio());
			// Each attempt rewrites ACC_VER_PREF_KEY, so the failure at i 2 clears the flag set at
			// i 0.
			assertEquals(ok, Main.sPref.getBoolean(imp.getString(R.string.ACC_VER_PREF_KEY), false));
		}
		assertEquals(MARIO, voce(imp, R.string.EMAIL_PREF_KEY).getSummary());
		// The password summary is a fixed four asterisks, not one per character of the
		// ten-character password.
		assertEquals("****", voce(imp, R.string.PWD_PREF_KEY).getSummary());
		tocca(imp, R.string.ACC_NEW_PREF_KEY);
		// The account page receives the email URL-encoded, so @ arrives as %40.
		assertEquals("https://www.app-site.example/account_input.php?u=mario.rossi%40example.com", prossimoIntent().getDataString());
		tocca(imp, R.string.msg_cancel_sub);
		assertEquals("https://www.app-site.example/data/app/gplaysub.php?hl=it", prossimoIntent().getDataString());
		// In italiano le lingue non si scelgono
		assertEquals(main.getString(R.string.avviso_agg_dati_locale), voce(imp, R.string.LANGUAGE_PREF_KEY).getSummary());
		for (int voce : new int[] {R.string.LANGUAGE_PREF_KEY, R.string.LANGUAGE_PREF_APP_KEY, R.string.TRANSLATE_PREF_KEY})
			assertFalse(voce(imp, voce).isEnabled());
		// Acquisti: la fatturazione risponde "non pagato", nulla si sblocca e si torna indietro
		for (int acquisto : new int[] {R.string.ONE_YEAR_SUB_PREF_KEY, R.string.ROAD_D_P_PREF_KEY}) {
			// hnt_acquistato is the summary of a bought item, and each purchase entry starts
			// without it.
			assertNotEquals(main.getString(R.string.hnt_acquistato), String.valueOf(voce(imp, acquisto).getSummary()));
			tocca(imp, acquisto);
			// A purchase request finishes the settings, so they are reopened from Main's menu
			// before the next entry.
			assertTrue(imp.isFinishing());
			shadowOf(main).clickMenuItem(R.id.action_setup);
			imp = apri(AcImpostazioni.class);
		}
		assertFalse(Main.inAppIsOneYearSub || Main.inAppIsDistStrada);
	}

	@Test
	public void pubblicitaUnDettaglioSuDue() {
		AcListaCs lista = lista(avvia(), "Veneto", "Verona");
		// Expected cumulative show counts over five openings of id 5: the ad appears on the first,
		// third and fifth, one detail in two.
		for (int mostrate : new int[] {1, 1, 2, 2, 3}) {
			dettaglio(lista, 5);
			// shows is read by reflection from the InterstitialAd instance held in Main.
			assertEquals(mostrate, (int) ReflectionHelpers.getField(Main.mInterstitialAd, "shows"));
		}
	}

	@Test
	public void abbonatoSenzaPubblicita() {
		Main main = avviaAbbonato();
		// Scarica i dati locali come propone l'avvio
		dialogo(R.string.avviso_dati_mancanti).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		attendi();
		// The continue button starts the download of the local tables, and the second attendi lets
		// it end before the list is opened.
		apri(AcAggiornamentoDati.class).findViewById(R.id.agg_dati_button_continua).performClick();
		attendi();
		dettagli(lista(main, "Veneto", "Verona"), 2);
		// A subscriber has enableAd false, and two details leave the show count at zero.
		assertEquals(0, (int) ReflectionHelpers.getField(Main.mInterstitialAd, "shows"));
	}

	// Con instrumentedPackages anche System.currentTimeMillis() dell'app segue l'orologio di Robolectric
	@Test
	@Config(instrumentedPackages = "it.sysaza.infocamp")
	public void valutazioneOgniCinqueDettagliDopoTreGiorni() {
		AcListaCs lista = lista(avvia(), "Veneto", "Verona");
		// Five details before three days pass ask nothing; after three days the request comes on
		// the tenth detail overall, not the ninth.
		dettagli(lista, 5);
		assertEquals(0, richiesteDiVoto());
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		dettagli(lista, 4);
		assertEquals(0, richiesteDiVoto());
		dettagli(lista, 1);
		assertEquals(1, richiesteDiVoto());
		// "Piu` tardi" azzera conteggio e data
		clicca(AlertDialog.BUTTON_NEUTRAL);
		// The count is read with default -1, so 0 proves it was stored as reset, not merely
		// absent.
		assertEquals(0, Main.sPref.getLong(Main.res.getString(R.string.RATE_LAUNCH_CNT_PREF_KEY), -1));
		dettagli(lista, 5);
		// After the reset, five details within three days ask nothing; three days later five more
		// bring the second request.
		assertEquals(1, richiesteDiVoto());
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		dettagli(lista, 5);
		assertEquals(2, richiesteDiVoto());
		// "Si`, volentieri" apre lo store e non la chiede piu`
		clicca(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=it.sysaza.infocamp", prossimoIntent().getDataString());
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		dettagli(lista, 5);
		// Once the store is opened, neither three more days nor five details bring another
		// request.
		assertEquals(2, richiesteDiVoto());
	}

	@Test
	public void importaPreferitiDellAccount() {
		// The flag is set before avvia because Main reads it only in onCreate, to set
		// Utility.DEBUG.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Main main = avvia();
		shadowOf(main).clickMenuItem(R.id.action_agg_dati);
		AcAggiornamentoDati agg = apri(AcAggiornamentoDati.class);
		// Senza account verificato solo l'avviso
		agg.findViewById(R.id.agg_dati_imp_pref).performClick();
		assertEquals(main.getString(R.string.account_non_ver), messaggio());
		shadowOf(main).clickMenuItem(R.id.action_setup);
		// Il "+" dell'email arriva al server
		verifica(apri(AcImpostazioni.class), "anna.verdi+camper@example.com", "roulotte7");
		agg.findViewById(R.id.agg_dati_imp_pref).performClick();
		// attendi lets the import end before the toast is read.
		attendi();
		assertEquals(main.getString(R.string.completato_con_successo), ShadowToast.getTextOfLatestToast());
		// The imported favourite appears on the detail of id 1 with the account's note.
		assertPreferito(dettaglio(lista(main, "Veneto", "Verona"), 1), true, "Per Pasqua");
	}

	// Main -> "Strutture per regione" -> regione -> provincia: la lista delle strutture
	private static AcListaCs lista(Main main, String regione, String provincia) {
		main.findViewById(R.id.main_but_regioni).performClick();
		// Regions and provinces are tapped by name, which tocca matches against column 1 of the
		// row cursor.
		tocca(apri(AcSelezioneRegioni.class), regione);
		tocca(apri(AcSelezioneProvince.class), provincia);
		return apri(AcListaCs.class);
	}

	// Tocca la riga con questo nome (regione, provincia) o id (struttura: online il dettaglio si apre
	// dopo Utility.ONLINE_DELAY)
	private static void tocca(Activity activity, Object riga) {
		// The shadow reads only populated rows, so populateItems runs before scanning.
		ListView lv = activity.findViewById(R.id.list_selezione);
		shadowOf(lv).populateItems();
		// Every matching row is clicked: by item id for structures, by the text in cursor column 1
		// for names.
		for (int i = 0; i < lv.getCount(); i++)
			if (riga.equals(lv.getItemIdAtPosition(i)) || riga.equals(((Cursor) lv.getItemAtPosition(i)).getString(1)))
				shadowOf(lv).performItemClick(i);
		// The clock is advanced, not just the queued work run, so tasks posted with that delay
		// also fire before apri.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utility.ONLINE_DELAY));
	}

	private static AcDettaglioCs dettaglio(AcListaCs lista, long id) {
		// Each call opens a new AcDettaglioCs, so what is counted per opening, such as ads and
		// rating requests, advances once per call.
		tocca(lista, id);
		return apri(AcDettaglioCs.class);
	}

	private static void dettagli(AcListaCs lista, int volte) {
		// Always opens id 1, volte times.
		for (int i = 0; i < volte; i++)
			dettaglio(lista, 1);
	}

	private static long richiesteDiVoto() {
		// Counts every AlertDialog shown so far whose message is msg_vota_app, so the result is
		// cumulative over the test.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog && Main.res
				.getString(R.string.msg_vota_app).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
	}

	// Email e password nelle preferenze, poi "Verifica account"
	private static AcImpostazioni verifica(AcImpostazioni imp, String email, String password) {
		((EditTextPreference) voce(imp, R.string.EMAIL_PREF_KEY)).setText(email);
		((EditTextPreference) voce(imp, R.string.PWD_PREF_KEY)).setText(password);
		// The verify entry is tapped after both preferences are set, so the check uses this pair.
		tocca(imp, R.string.ACC_VER_PREF_KEY);
		return imp;
	}

	private static Preference voce(AcImpostazioni imp, int chiave) {
		// Preferences are looked up by the string behind the resource key.
		return imp.findPreference(imp.getString(chiave));
	}

	// Tocca la voce delle impostazioni con questa chiave
	private static void tocca(AcImpostazioni imp, int chiave) {
		ListView lv = imp.getListView();
		// Entries are matched on Preference.getKey against the resolved key string and clicked
		// with a null view.
		for (int i = 0; i < lv.getCount(); i++)
			if (imp.getString(chiave).equals(((Preference) lv.getItemAtPosition(i)).getKey()))
				lv.performItemClick(null, i, 0);
		attendi();
	}

	// Voto di cinque stelle con il commento di Mario, inviato dal menu
	private static void invia(AcInsVoto voto) {
		((RatingBar) voto.findViewById(R.id.det_cs_ratingBar)).setRating(5);
		((TextView) voto.findViewById(R.id.et_commento)).setText("Ottima posizione sul lago, bagni puliti.");
		// Sending is a menu action of AcInsVoto, not a button.
		shadowOf(voto).clickMenuItem(R.id.action_invia);
		attendi();
	}

	private static void assertPreferito(AcDettaglioCs d, boolean preferito, String nota) {
		// Checkbox and edit button must both agree with the favourite state.
		assertEquals(preferito, ((CheckBox) d.findViewById(R.id.cb_preferito)).isChecked());
		assertEquals(preferito, d.findViewById(R.id.but_modifica).isEnabled());
		assertEquals(nota, testi(d, R.id.et_pref_note));
	}

	// L'intent proposto nella scelta dell'app
	private static Intent scelto() {
		// The chooser intent carries the real intent in EXTRA_INTENT.
		return prossimoIntent().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// I testi delle viste, separati da |
	private static String testi(Activity activity, int... viste) {
		StringBuilder testi = new StringBuilder();
		// No separator goes before the first text, e.g. three views give "a|b|c".
		for (int id : viste)
			testi.append(testi.length() == 0 ? "" : "|").append(((TextView) activity.findViewById(id)).getText());
		return testi.toString();
	}
}
