/*
 * Checks Main's start through ProvaApp's helpers. Accepting the EULA gives the free online mode on
 * aree_online, with the subscription offer and the offline-maps notice. A second start skips the
 * EULA and shows the news dialog. Refusing finishes the activity without storing acceptance. A
 * subscriber starts on the local aree table and is offered the download. The home buttons and the
 * menu items start the expected activities.
 */
package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// Avvio, EULA, avvisi e menu della schermata iniziale
public class AvvioTest extends ProvaApp {

	@Test
	public void eulaAccettataPortaAllaHomeOnline() {
		Main main = avvia();
		assertTrue(Main.onLine);
		assertEquals("aree_online", Main.dbTable);
		// Offerta dell'abbonamento con il prezzo dello stand-in, dopo l'avviso delle mappe offline
		assertTrue(messaggio().contains("4,99 €"));
		assertTrue(dialogo(R.string.avviso_mappe_offline).isShowing());

		main.findViewById(R.id.main_but_regioni).performClick();
		// The extra is checked only for the first button; the class it starts is not asserted
		// here.
		assertEquals("Italia", prossimoIntent().getStringExtra("nazione"));
		main.findViewById(R.id.main_but_ricerca).performClick();
		assertEquals(TaRicerca.class.getName(), prossimoIntent().getComponent().getClassName());
	}

	@Test
	public void secondoAvvioSenzaEula() {
		avvia();
		// A second activity on the same preferences: the EULA flag stored by the first start keeps
		// the EULA away, so the latest dialog is the NOVITA notice.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(Main.res.getString(R.string.NOVITA), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void eulaRifiutataChiudeLApp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		clicca(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		// The EULA key is read with default false, so false means no acceptance was stored by the
		// refusal.
		assertFalse(Main.sPref.getBoolean(Main.res.getString(R.string.EULA_PREF_KEY), false));
	}

	@Test
	public void abbonatoSenzaDatiProponeIlDownload() {
		avviaAbbonato();
		assertFalse(Main.onLine);
		assertEquals("aree", Main.dbTable);
		dialogo(R.string.avviso_dati_mancanti).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		attendi();
		assertEquals(AcAggiornamentoDati.class.getName(), prossimoIntent().getComponent().getClassName());
	}

	@Test
	public void menuDellaHome() {
		Main main = avvia();
		shadowOf(main).clickMenuItem(R.id.action_agg_dati);
		assertEquals(AcAggiornamentoDati.class.getName(), prossimoIntent().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_setup);
		assertEquals(AcImpostazioni.class.getName(), prossimoIntent().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_info);
		assertEquals(AcInformazioni.class.getName(), prossimoIntent().getComponent().getClassName());
		// Dal menu l'avviso dell'abbonamento non offre "non visualizzare piu`"
		shadowOf(main).clickMenuItem(R.id.action_abbonamento);
		assertTrue(messaggio().contains("4,99 €"));
		// The negative button exists but is GONE, unlike the offer shown at start.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}
