/*
 * Runs Main's start under Robolectric as a JUnit test that main can launch as a program. The data
 * server is started, then Main is built and set up, then the EULA dialog is accepted. The main
 * looper is then drained so that the notices shown after acceptance appear. The test prints the
 * latest notice, the window title, the two home buttons and the options menu items. It then draws
 * the window's decor view into an ARGB_8888 bitmap and saves it as PNG.
 */
package it.sysaza.infocamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import serverdati.ServerDati;

/**
 * Avvio dell'app sotto Robolectric, non un test: mvn -q test-compile exec:exec@avvio. Starts Main
 * with the stand-ins up, accepts the EULA, prints what the home screen shows and saves its picture
 * in target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	public static void main(String[] args) {
		// Exit code 0 only when every test of the class passed, so a calling script can tell a
		// failed start.
		System.exit(JUnitCore.runClasses(Avvio.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void avvia() throws Exception {
		ServerDati.avvia();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		System.out.println("EULA: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click left queued on the main looper, so the notices shown
		// after acceptance exist before the next dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Avviso dell'abbonamento, l'ultimo mostrato all'avvio
		AlertDialog avviso = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(shadowOf(avviso).getTitle() + ": " + shadowOf(avviso).getMessage());
		avviso.dismiss();

		System.out.println(main.getTitle());
		System.out.println("[" + ((Button) main.findViewById(R.id.main_but_regioni)).getText() + "]");
		System.out.println("[" + ((Button) main.findViewById(R.id.main_but_ricerca)).getText() + "]");
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());

		View schermo = main.getWindow().getDecorView();
		// setup() has already laid out the decor view, so its width and height size the bitmap;
		// PNG is lossless, so the quality 100 passed below has no effect.
		Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new Canvas(immagine));
		try (FileOutputStream file = new FileOutputStream("target/home.png")) {
			immagine.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Immagine: target/home.png");
	}
}
