package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// Job 1: avvio, EULA e avvisi
public class AvvioTest extends ProvaApp {

	@Test
	public void eulaAccettataPortaAllaHome() {
		Main main = avvia();
		assertTrue(Main.onLine);
		assertEquals("aree_online", Main.dbTable);
		assertTrue(messaggio().contains("4,99"));
		assertTrue(main.findViewById(R.id.main_but_regioni).isShown());
	}
}
