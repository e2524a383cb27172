package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TabHost;

import com.android.vending.billing.InAppBilling;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import serverdati.ServerDati;

/**
 * Base dei test: avvia lo stand-in del server, parte da Main come l'utente e apre le activity che
 * l'app avvia.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public abstract class ProvaApp {

	@BeforeClass
	public static void avviaServer() {
		ServerDati.avvia();
	}

	@Before
	public void preparaStato() {
		// I task asincroni girano nel thread che li avvia; i loro esiti arrivano con attendi()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Lo stato statico dell'app resta tra un test e l'altro
		AcFiltri.reset();
		Main.directionsPolyline = null;
		Main.adReqCnt = 0;
		acquisti().clear();
	}

	// Prodotti posseduti nello stand-in della fatturazione (solo i test li impostano)
	protected static Set<String> acquisti() {
		return ReflectionHelpers.getStaticField(InAppBilling.class, "owned");
	}

	// Avvio dell'app con l'abbonamento annuale (dati locali)
	protected static Main avviaAbbonato() {
		acquisti().add("abbonamento_annuale");
		return avvia();
	}

	// Avvia Main e accetta l'EULA
	protected static Main avvia() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		clicca(AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	protected static void attendi() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Preme un pulsante dell'ultimo dialog mostrato
	protected static void clicca(int pulsante) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(pulsante).performClick();
		attendi();
	}

	// Il dialog mostrato con questo messaggio, anche se non e' l'ultimo
	protected static AlertDialog dialogo(int messaggio) {
		String testo = RuntimeEnvironment.getApplication().getString(messaggio);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && testo.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		throw new AssertionError("Nessun dialog con: " + testo);
	}

	protected static String messaggio() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// Apre l'activity che l'app ha avviato per ultima, come farebbe il sistema
	protected static <T extends Activity> T apri(Class<T> classe) {
		Intent intent = prossimoIntent();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(classe, intent).setup().get();
		attendi();
		return activity;
	}

	// Apre la scheda di TaRicerca con l'intent che le ha dato, come farebbe il suo LocalActivityManager
	protected static <T extends Activity> T scheda(TaRicerca ricerca, int indice, Class<T> classe) {
		// Le schede stanno nello ShadowTabHost di Robolectric, non nel TabHost
		List<TabHost.TabSpec> schede = ReflectionHelpers.getField(shadowOf(ricerca.getTabHost()), "tabSpecs");
		Intent intent = shadowOf(schede.get(indice)).getContentAsIntent();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(classe, intent).setup().get();
		attendi();
		return activity;
	}

	// Tocca una riga della lista di una schermata con liste_selezione
	protected static void tocca(Activity activity, int riga) {
		ListView lv = activity.findViewById(R.id.list_selezione);
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(riga);
		attendi();
	}

	protected static String testo(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// "Aggiornamento dati" dal menu della home: "continua" e l'esito
	protected static void scaricaDati(Main main) {
		shadowOf(main).clickMenuItem(R.id.action_agg_dati);
		apri(AcAggiornamentoDati.class).findViewById(R.id.agg_dati_button_continua).performClick();
		attendi();
	}

	protected static Intent prossimoIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
