package it.sysaza.infocamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Activity di avvio. Holds the state that the other classes read: the database, the data mode
 * (online for the free version, the local tables with the one-year subscription), the purchases
 * and the ads.
 */
public class Main extends Activity implements View.OnClickListener {

	// Prodotti in-app
	private static final String SKU_ABBONAMENTO = "abbonamento_annuale";
	private static final String SKU_DIST_STRADA = "distanza_stradale";
	private static final String SKU_TRADUZIONE = "traduzione";

	protected static Context context;
	protected static Resources res;
	protected static SharedPreferences sPref;
	protected static DatabaseHelper dbHelper;
	protected static SQLiteDatabase db;
	protected static String dbTable;
	protected static boolean onLine;
	protected static boolean enableAd;
	protected static InterstitialAd mInterstitialAd;
	protected static int adReqCnt;
	protected static boolean mapsSupported;
	protected static boolean offlineMapsInstalled;
	protected static boolean inAppIsOneYearSub;
	protected static boolean inAppIsDistStrada;
	protected static boolean inAppIsTraduzione;
	protected static String subPriceStr;
	// Percorso dell'ultima ricerca (AtPercorso), disegnato sulla mappa dei risultati
	protected static PolylineOptions directionsPolyline;
	protected static LatLngBounds directionsBounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		res = getResources();
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		dbHelper = new DatabaseHelper(this);
		db = dbHelper.getWritableDatabase();
		Utility.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		setContentView(R.layout.main);
		findViewById(R.id.main_but_regioni).setOnClickListener(this);
		findViewById(R.id.main_but_ricerca).setOnClickListener(this);

		Utility utility = new Utility();
		utility.checkMapSupported();
		offlineMapsInstalled = utility.appInstalledOrNot("it.sysaza.camperlifemaps");
		// Accettata l'EULA si avvia initInAppBilling
		utility.viewEula();
	}

	/**
	 * Reads the purchases, sets the data mode and shows the start notices. Runs once the EULA is
	 * accepted.
	 */
	protected void initInAppBilling() {
		leggiAcquisti();
		// La versione gratuita legge i dati dal server, l'abbonamento le tabelle scaricate
		onLine = !inAppIsOneYearSub;
		enableAd = !inAppIsOneYearSub;
		dbTable = onLine ? "aree_online" : "aree";

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.loadAd(new AdRequest.Builder().build());

		Utility utility = new Utility();
		utility.checkDbUpgrade();
		utility.checkDatiMancanti();
		utility.avvisoMappeOffline();
		utility.noticeInAppBill(false);

		// Link del dettaglio condiviso (.../dettaglio.php?id=N) aperto con l'app
		Uri link = getIntent().getData();
		if (link != null) {
			Intent intent = new Intent(this, AcDettaglioCs.class);
			intent.putExtra("id", Long.parseLong(link.getQueryParameter("id")));
			intent.putExtra("daLink", true);
			startActivity(intent);
		}
	}

	private void leggiAcquisti() {
		inAppIsOneYearSub = InAppBilling.isPurchased(SKU_ABBONAMENTO);
		inAppIsDistStrada = InAppBilling.isPurchased(SKU_DIST_STRADA);
		inAppIsTraduzione = InAppBilling.isPurchased(SKU_TRADUZIONE);
		subPriceStr = InAppBilling.getPrice(SKU_ABBONAMENTO);
	}

	protected void onOneYearSubRequest() {
		acquista(SKU_ABBONAMENTO);
	}

	protected void onDistStradaBuyRequest() {
		acquista(SKU_DIST_STRADA);
	}

	protected void onTraduzioneBuyRequest() {
		acquista(SKU_TRADUZIONE);
	}

	// Chiede l'acquisto al servizio di fatturazione; a purchase that went through is read again
	private void acquista(String sku) {
		if (InAppBilling.purchase(this, sku))
			leggiAcquisti();
	}

	// Pulsanti della schermata iniziale: i dati online sono quelli dell'Italia
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, view.getId() == R.id.main_but_regioni ? AcSelezioneRegioni.class : TaRicerca.class);
		intent.putExtra("nazione", "Italia");
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_agg_dati:
			startActivity(new Intent(this, AcAggiornamentoDati.class));
			return true;
		case R.id.action_setup:
			startActivity(new Intent(this, AcImpostazioni.class));
			return true;
		case R.id.action_info:
			startActivity(new Intent(this, AcInformazioni.class));
			return true;
		case R.id.action_abbonamento:
			new Utility().noticeInAppBill(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
