/*
 * Waits for a GPS fix and shows latitude, longitude, speed, altitude and accuracy. onCreate wires
 * the views and builds a LocationListener. If the GPS provider is off, it offers a dialog to open
 * the location settings; otherwise it shows a cancellable progress dialog and registers the
 * listener. Each fix refreshes the views and stores the position in microdegrees, which the search
 * button forwards to AcCercaEntroRaggio. When the caller is CercaPercorso, the first fix is
 * returned as the activity result instead. myDestroy unregisters the listener and closes the
 * dialog, both on cancel and in onDestroy.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AcCercaGps extends Activity {
	
	private Context context;
	private Resources res;
	private String callerClassName;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private	ProgressDialog pBarGps;
	private TextView tvLatitudine;
	private TextView tvLongitudine;
	private TextView tvQuota;
	private TextView tvAccuratezza;
	private TextView tvVelocita;
	private Button btCerca;
	/**
	 * Latitude and longitude times 1e6, truncated to int. The value 0 means no fix yet, so a fix
	 * lying exactly on 0 latitude or 0 longitude is treated the same way.
	 */
	private	int gpsLat = 0;
	private	int gpsLng = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.gps);

		context = this;

		res = getResources();

		Intent iCaller = getIntent();
		callerClassName = iCaller.getStringExtra("nomeClasse");

		AcCercaGps.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		tvLatitudine = (TextView) findViewById(R.id.tvLatitudine);
		tvLongitudine = (TextView) findViewById(R.id.tvLongitudine);
		tvVelocita = (TextView) findViewById(R.id.tvVelocita);
		tvQuota = (TextView) findViewById(R.id.tvQuota);
		tvAccuratezza = (TextView) findViewById(R.id.tvAccuratezza);

		btCerca = (Button) findViewById(R.id.gps_button_cerca);
		// Ottiene il feedback audio (se selezionato nelle impostazioni
		// dall'utente)
		btCerca.playSoundEffect(SoundEffectConstants.CLICK);
		btCerca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The search runs only once both coordinates are nonzero; before the first fix a
				// click does nothing.
				if (gpsLat !=0 && gpsLng !=0) {

					Intent iRicerca = new Intent(context, AcCercaEntroRaggio.class);
					iRicerca.putExtra("riferimento", res.getString(R.string.gps_posizione));
					iRicerca.putExtra("c_lat_e6", gpsLat);
					iRicerca.putExtra("c_lng_e6", gpsLng);
					startActivity(iRicerca);
				}
			}
		});

		// Il LocationListener monitora i cambiamenti di posizione
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {

				// pBarGps is created before the listener is registered, so it is non-null here.
				// The dialog is dismissed on the first fix, so the vibration and sound happen only
				// once.
				if (pBarGps.isShowing()) {
					pBarGps.dismiss();
					// Any failure while vibrating or playing the notification sound is swallowed,
					// so the fix still updates the screen.
					try {
						((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(500);
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(context, notification);
						r.play();
					} catch (Exception e) {
					}
				}
				
				btCerca.setClickable(true);

				// Rounds at five decimal places (about 1m precision)
				tvLatitudine.setText(Double.toString(getRound(location.getLatitude(), 5)));
				tvLongitudine.setText(Double.toString(getRound(location.getLongitude(), 5)));
				// getSpeed is in m/s, and multiplying by 3.6 gives km/h; for example 10 m/s
				// becomes 36.0 km/h.
				tvVelocita.setText(Double.toString(getRound(3.6 * location.getSpeed(), 1)) + " km/h");
				tvQuota.setText(Integer.toString((int) location.getAltitude()) + " m");
				tvAccuratezza.setText(Integer.toString((int) location.getAccuracy()) + " m");
				// For example, 41.902783 becomes 41902783; the cast truncates toward zero.
				gpsLat = (int) (location.getLatitude() * 1E6);
				gpsLng = (int) (location.getLongitude() * 1E6);

				// When called from CercaPercorso, the position is sent back with the same extras
				// that the button passes on, and the screen closes after the first fix.
				if (CercaPercorso.class.getSimpleName().equalsIgnoreCase(callerClassName)) {
					Intent iPercorso = new Intent();
					iPercorso.putExtra("riferimento", res.getString(R.string.gps_posizione));
					iPercorso.putExtra("c_lat_e6", gpsLat);
					iPercorso.putExtra("c_lng_e6", gpsLng);
					setResult(Activity.RESULT_OK, iPercorso);
					AcCercaGps.this.finish();
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		boolean gpsAttivo;
		// The provider state is checked only once, in onCreate; the listener is registered only
		// when GPS is on.
		gpsAttivo = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// GPS disattivato: propone di attivarlo dalle impostazioni
		if (!gpsAttivo) {
			AlertDialog.Builder gpsOffBuilder = new AlertDialog.Builder(this);
			gpsOffBuilder.setTitle(res.getString(R.string.alert_gps_disabilitato));
			gpsOffBuilder.setCancelable(false);
			gpsOffBuilder.setPositiveButton(R.string.attiva, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Lancia l'intent di attivazione dei servizi GPS (si va alle impostazioni di
					// sistema)
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					// After the settings screen opens, this screen finishes, so the user must
					// reopen it to search again.
					AcCercaGps.this.finish();
				}
			});
			gpsOffBuilder.setNegativeButton(R.string.esci, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AcCercaGps.this.finish();
				}
			});
			gpsOffBuilder.create().show();
		} else {

			// Both the back-key cancel and the Annulla button stop the updates through myDestroy
			// before finishing.
			pBarGps = new ProgressDialog(context);
			pBarGps.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					myDestroy();
					AcCercaGps.this.finish();
				}
			});
			pBarGps.setButton(ProgressDialog.BUTTON_NEGATIVE, res.getString(R.string.but_annulla), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					myDestroy();
					AcCercaGps.this.finish();
				}
			});
			pBarGps.setTitle(res.getString(R.string.GPS));
			pBarGps.setMessage(res.getString(R.string.pbar_attendereGps));
			// After the dialog is shown, updates are requested from GPS with a 5 ms minimum
			// interval and a 50 m minimum distance.
			pBarGps.show();

			// Registraz. LocationListener per monitorare la posizione GPS solo se attivo
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 50, locationListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	};

	@Override
	protected void onResume() {
		super.onResume();
	};

	// Finito con l'attività, ripulisco tutto e distruggo
	@Override
	public void onDestroy() {
		super.onDestroy();
		myDestroy();
	}

	/**
	 * Can run twice (first on cancel, then in onDestroy): the second call only removes the
	 * listener again and skips the dialog, which is no longer showing.
	 */
	private void myDestroy() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (pBarGps != null && pBarGps.isShowing())
			pBarGps.dismiss();
	}

	// Ritorna un numero con "places" cifre decimali
	public static double getRound(double x, int places) {
		// Scales by 10^places, rounds to the nearest long and scales back. For example,
		// getRound(41.902783, 5) gives 4190278.3, which rounds to 4190278 and returns 41.90278.
		return Math.round(x * Math.pow(10.0, places)) / Math.pow(10.0, places);
	}
}
