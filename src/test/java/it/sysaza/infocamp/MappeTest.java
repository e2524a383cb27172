/*
 * Robolectric tests that drive the map screens end to end: the cluster map opened from lists,
 * regions, provinces and the map search tab, the hand-off to the offline maps app through intents,
 * long-press and picked-point searches within a radius, and route searches with waypoints and a
 * corridor width. Each test starts the app through the inherited helpers, moves from screen to
 * screen with clicks and menu items, and reads the map's private fields by reflection (markers,
 * camera, listeners, polyline) to check what was drawn. Markers are matched to structures by
 * position against the LAT and LNG tables, so those tables must agree with the coordinates the
 * tests expect from the data. Map listeners are called directly in place of real camera moves,
 * marker taps and long presses.
 */
package it.sysaza.infocamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Ricerca sulla mappa, mappa dei risultati, ricerca lungo un percorso
public class MappeTest extends ProvaApp {

	// Coordinate E6 delle strutture 1-15 (dati dello stand-in)
	private static final int[] LAT = {0, 45442100, 45421500, 45500200, 45507800, 45549000, 45433000, 45447900, 45460500,
			45878000, 46138900, 42462300, 42717500, 43085900, 0, 38034600};
	/**
	 * Indexed by structure id, entry by entry with LAT; dividing by 1e6 gives degrees, e.g.
	 * 10684300 gives 10.6843. Ids 0 and 14 hold zeros and no test looks them up.
	 */
	private static final int[] LNG = {0, 10684300, 10707800, 10735800, 10731000, 10723500, 10985000, 12468300, 12488700,
			10855000, 10966400, 11235600, 10983200, 11797200, 0, 14016100};
	/**
	 * Expected text for the point 45.5, 10.75: half a degree is 30 minutes and 0.75 degree is 45
	 * minutes, so both seconds are 00.
	 */
	private static final String DMS = "Gradi, minuti e secondi\n(N 45°30'00\") (E 10°45'00\")";

	/**
	 * Subscriber flow with local data: Veneto (row 3) then Verona (row 1) gives six structures,
	 * and the map of that list is checked at two zoom levels.
	 */
	@Test
	public void mappaDellaListaConIconeEClusterOffline() {
		Main main = avviaAbbonato();
		scaricaDati(main);
		main.findViewById(R.id.main_but_regioni).performClick();
		tocca(apri(AcSelezioneRegioni.class), 3);			// Veneto
		tocca(apri(AcSelezioneProvince.class), 1);			// Verona
		AcListaCs lista = apri(AcListaCs.class);
		shadowOf(lista).clickMenuItem(R.id.abMap);
		AcClusterMap schermo = apri(AcClusterMap.class);
		GoogleMap mappa = getField(schermo, "mapView");
		// Zoom 9: 1 e 2 hanno il loro marker, 3, 4, 5 e 6 sono vicini e fanno un cluster; piu' il centro
		assertEquals(4, marker(mappa).size());
		assertEquals(R.mipmap.ic_dialog_campeggio_s, icona(marker(mappa, 1)));	// chiuso
		assertEquals(R.mipmap.ic_dialog_agt, icona(marker(mappa, 2)));			// aperto
		assertTrue(marker(mappa).stream().anyMatch(m -> "4".equals(m.getTitle())));
		// Zoom 12: nessun cluster, ogni struttura la sua icona
		zoom(mappa, 12);
		// Seven is the six structures plus the centre marker, once the cluster has split.
		assertEquals(7, marker(mappa).size());
		assertEquals(R.mipmap.ic_dialog_campeggio_s, icona(marker(mappa, 3)));
		assertEquals(R.mipmap.ic_dialog_aa, icona(marker(mappa, 4)));
		assertEquals(R.mipmap.ic_dialog_cs, icona(marker(mappa, 5)));
		assertEquals(R.mipmap.ic_dialog_p, icona(marker(mappa, 6)));
		// Tipo di mappa e traffico dal menu
		shadowOf(schermo).clickMenuItem(R.id.action_map_satellite);
		// The map type is read from the field stored on the GoogleMap instance the screen holds.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) getField(mappa, "mapType"));
		shadowOf(schermo).clickMenuItem(R.id.action_map_traffic);
		assertTrue(mappa.isTrafficEnabled());
		// A second tap on the same item switches traffic back off.
		shadowOf(schermo).clickMenuItem(R.id.action_map_traffic);
		assertFalse(mappa.isTrafficEnabled());
	}

	/**
	 * Online flow without a subscription: the map opened from the regions screen gets its markers
	 * from a download that ends after the map screen is already open.
	 */
	@Test
	public void mappaOnlineDaGetMarkerEDettaglio() {
		avvia().findViewById(R.id.main_but_regioni).performClick();
		AcSelezioneRegioni regioni = apri(AcSelezioneRegioni.class);
		// Rete lenta: il download dei marker finisce dopo che la camera si e' fermata
		List<Runnable> download = new ArrayList<>();
		// Queues the async task instead of running it, so it runs only after the map screen has
		// been created.
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		shadowOf(regioni).clickMenuItem(R.id.abMap);
		GoogleMap mappa = getField(apri(AcClusterMap.class), "mapView");
		// Inline execution is restored before the queued tasks run, so any task they start also
		// runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		download.forEach(Runnable::run);
		attendi();
		// I 14 marker con coordinate di get_marker.php: i 10 del nord-est in un cluster a zoom 5
		assertTrue(marker(mappa).stream().anyMatch(m -> "10".equals(m.getTitle())));
		// marker(mappa, id) finds only icon markers at that exact position, so 13 and 15 are
		// expected to be drawn on their own at this zoom.
		assertEquals(R.mipmap.ic_dialog_aa, icona(marker(mappa, 13)));
		assertEquals(R.mipmap.ic_dialog_cs_s, icona(marker(mappa, 15)));
		// Tocco sul marker: dettaglio scaricato dal server
		GoogleMap.OnMarkerClickListener tocco = getField(mappa, "onMarkerClickListener");
		// The click listener is called directly with the marker of id 11; the detail screen that
		// opens is expected to show the downloaded name and hide its map button.
		tocco.onMarkerClick(marker(mappa, 11));
		AcDettaglioCs dettaglio = apri(AcDettaglioCs.class);
		assertEquals("Agriturismo Poggio ai Lecci", ((TextView) dettaglio.findViewById(R.id.nome)).getText().toString());
		assertEquals(View.GONE, dettaglio.findViewById(R.id.but_map).getVisibility());
	}

	@Test
	public void mappaOnlineDellaRegioneDalleProvince() {
		avvia().findViewById(R.id.main_but_regioni).performClick();
		tocca(apri(AcSelezioneRegioni.class), 1);			// Toscana
		AcSelezioneProvince province = apri(AcSelezioneProvince.class);
		shadowOf(province).clickMenuItem(R.id.abMap);
		GoogleMap mappa = getField(apri(AcClusterMap.class), "mapView");
		// Centro sulla prima struttura con coordinate della regione, avuta da get_rp.php
		CameraPosition centro = getField(mappa, "cameraPosition");
		// LAT[11] / 1e6 is 42.4623 degrees; the camera target must match structure 11 within 1e-9.
		assertEquals(LAT[11] / 1e6, centro.target.latitude, 1e-9);
		assertEquals(LNG[11] / 1e6, centro.target.longitude, 1e-9);
		// I marker della sola Toscana da get_marker.php?regione=
		zoom(mappa, 12);
		assertEquals(R.mipmap.ic_dialog_aa, icona(marker(mappa, 13)));
		// Called only for its check: marker throws AssertionError when no icon marker sits at that
		// id's position.
		marker(mappa, 11);
		marker(mappa, 12);
		// Exactly three icon markers (11, 12 and 13); markers whose icon resource id is 0 are left
		// out of the count.
		assertEquals(3, marker(mappa).stream().filter(m -> icona(m) != 0).count());
	}

	/**
	 * With the offline maps app installed the map item first asks which map to use: positive goes
	 * to that app with the structures as JSON, negative to the in-app cluster map.
	 */
	@Test
	public void mappeOfflineInstallateSceltaDellaMappa() throws Exception {
		installaMappeOffline();
		avvia().findViewById(R.id.main_but_regioni).performClick();
		AcSelezioneRegioni regioni = apri(AcSelezioneRegioni.class);
		shadowOf(regioni).clickMenuItem(R.id.abMap);
		assertEquals(regioni.getString(R.string.avviso_scegli_mappa), messaggio());
		clicca(AlertDialog.BUTTON_POSITIVE);
		Intent vista = prossimoIntent();
		assertEquals("it.sysaza.camperlifemaps.VIEW", vista.getAction());
		// Le strutture con coordinate di get_marker.php, con tipo e apertura
		JSONArray aree = new JSONArray(vista.getStringExtra("aree"));
		// Coordinates travel as E6 integers with type and opening, as the sample for id 2 shows:
		// 45421500 is LAT[2].
		assertEquals(14, aree.length());
		assertTrue(aree.toString().contains("{\"id\":2,\"tipo\":2,\"lat\":45421500,\"lon\":10707800,\"ap\":2}"));
		// L'altra scelta apre la mappa dell'app
		shadowOf(regioni).clickMenuItem(R.id.abMap);
		clicca(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(AcClusterMap.class.getName(), prossimoIntent().getComponent().getClassName());
	}

	@Test
	public void pressioneLungaSullaMappaCercaNelRaggio() {
		avvia().findViewById(R.id.main_but_ricerca).performClick();
		TaRicerca ricerca = apri(TaRicerca.class);
		// getSpecByTag returns null when no tab with that tag was added.
		assertNull(shadowOf(ricerca.getTabHost()).getSpecByTag("tab_percorso"));		// niente Percorso senza debug
		// Index 2 is the map tab, following the tab order checked in OffLineTest.schedeDiRicerca.
		CercaMappa cerca = scheda(ricerca, 2, CercaMappa.class);
		assertEquals(View.GONE, cerca.findViewById(R.id.ricerca_mappa_button_offline).getVisibility());
		cerca.findViewById(R.id.ricerca_mappa_button_online).performClick();
		GoogleMap mappa = getField(apri(AcClusterMap.class), "mapView");
		GoogleMap.OnMapLongClickListener pressione = getField(mappa, "onMapLongClickListener");
		// The pressed point 45.5, 10.75 is the one DMS renders.
		pressione.onMapLongClick(new LatLng(45.5, 10.75));
		AcCercaEntroRaggio raggio = apri(AcCercaEntroRaggio.class);
		assertEquals(DMS, testo(raggio, R.id.calcolo_distanza_tvRiferimento));
		// La ricerca parte da quel punto: il piu' vicino e' Villaggio Riva Verde
		raggio.findViewById(R.id.distanza_button_cerca).performClick();
		attendi();
		// Only the first row is checked: the structure nearest to the pressed point.
		assertEquals("Villaggio Riva Verde", nomi(apri(AcListaCs.class)).get(0));
	}

	@Test
	public void puntoSceltoSulleMappeOffline() {
		installaMappeOffline();
		avviaAbbonato().findViewById(R.id.main_but_ricerca).performClick();
		CercaMappa cerca = scheda(apri(TaRicerca.class), 2, CercaMappa.class);
		cerca.findViewById(R.id.ricerca_mappa_button_offline).performClick();
		Intent scelta = prossimoIntent();
		assertEquals("it.sysaza.camperlifemaps.PICK", scelta.getAction());
		// Starting centre latitude in E6: 41900000 is 41.9 degrees.
		assertEquals(41900000, scelta.getIntExtra("c_lat_e6", 0));
		// Result extras in E6: 45500000 and 10750000 are 45.5 and 10.75, the point DMS renders.
		Intent punto = new Intent().putExtra("lat_e6", 45500000).putExtra("lng_e6", 10750000);
		// receiveResult hands the result to the tab as if the picker had finished with RESULT_OK.
		shadowOf(cerca).receiveResult(scelta, Activity.RESULT_OK, punto);
		assertEquals(DMS, testo(apri(AcCercaEntroRaggio.class), R.id.calcolo_distanza_tvRiferimento));
	}

	@Test
	public void percorsoConDueTappeInListaESullaMappa() throws Exception {
		installaMappeOffline();
		Main main = avviaDebugAbbonato();
		scaricaDati(main);
		CercaPercorso percorso = percorso(main);
		cerca(percorso, "Peschiera del Garda", "Lazise", "Bardolino", "Verona", 5);
		AcListaCs lista = apri(AcListaCs.class);
		// The header joins start, end and count; the waypoints do not appear in it.
		assertEquals("Peschiera del Garda - Verona - 6 strutture", testo(lista, R.id.list_tv_num_rec));
		// Alle mappe offline vanno le 6 strutture e i 4 punti della linea
		shadowOf(lista).clickMenuItem(R.id.abMap);
		// Positive choice is the offline app, which gets both the structures and the route points
		// as JSON arrays.
		clicca(AlertDialog.BUTTON_POSITIVE);
		Intent vista = prossimoIntent();
		assertEquals(6, new JSONArray(vista.getStringExtra("aree")).length());
		assertEquals(4, new JSONArray(vista.getStringExtra("polyline")).length());
		shadowOf(lista).clickMenuItem(R.id.abMap);
		clicca(AlertDialog.BUTTON_NEGATIVE);
		// The polyline field of the in-app map holds the PolylineOptions drawn for the route.
		PolylineOptions linea = getField(getField(apri(AcClusterMap.class), "mapView"), "polyline");
		// La linea passa per partenza, due tappe e arrivo
		double[][] punti = {{45.4394, 10.6914}, {45.5054, 10.7325}, {45.5469, 10.7213}, {45.4384, 10.9917}};
		assertEquals(punti.length, linea.getPoints().size());
		for (int i = 0; i < punti.length; i++) {
			assertEquals(punti[i][0], linea.getPoints().get(i).latitude, 1e-9);
			assertEquals(punti[i][1], linea.getPoints().get(i).longitude, 1e-9);
		}
		assertEquals(Color.RED, linea.getColor());
	}

	@Test
	public void fasciaAttornoAlPercorsoELuogoSconosciuto() {
		Main main = avviaDebugAbbonato();
		scaricaDati(main);
		CercaPercorso percorso = percorso(main);
		// Entro 5 km da Peschiera-Verona: 6 (602 m), 1 (629 m), 2 (1982 m); non 3 (6772 m) ne' 9
		cerca(percorso, "Peschiera del Garda", "", "", "Verona", 5);
		// Rows are expected in order of distance from the route: 602, 629 and 1982 m.
		assertEquals(Arrays.asList("Parcheggio Stadio", "Campeggio Lago Azzurro", "Agriturismo Corte Moreniche"),
				nomi(apri(AcListaCs.class)));
		// Entro 7 km entra 3, non 4 (7614 m)
		cerca(percorso, "Peschiera del Garda", "", "", "Verona", 7);
		AcListaCs lista = apri(AcListaCs.class);
		assertEquals("Peschiera del Garda - Verona - 4 strutture", testo(lista, R.id.list_tv_num_rec));
		// Index 3 is the fourth row, the structure added at 6772 m.
		assertEquals("Villaggio Riva Verde", nomi(lista).get(3));
		// Luogo sconosciuto: errore e nessuna lista
		cerca(percorso, "Atlantide", "", "", "Verona", 5);
		assertEquals(percorso.getString(R.string.err_directions), messaggio());
		// After the error no activity is started.
		assertNull(prossimoIntent());
	}

	@Test
	public void percorsoSenzaAbbonamento() {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		CercaPercorso percorso = percorso(avvia());
		assertFalse(percorso.findViewById(R.id.ricerca_percorso_button_cerca).isEnabled());
		assertEquals(View.GONE, percorso.findViewById(R.id.percorso_ll_dati).getVisibility());
		assertEquals(View.VISIBLE, percorso.findViewById(R.id.percorso_ll_info).getVisibility());
	}

	@Test
	public void partenzaDallaPosizioneGps() {
		CercaPercorso percorso = percorso(avviaDebugAbbonato());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		percorso.findViewById(R.id.ricerca_percorso_button_gps).performClick();
		// Peeked, not consumed, so the same request can go to receiveResult once the GPS screen
		// finishes.
		Intent richiesta = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		AcCercaGps gps = apri(AcCercaGps.class);
		assertEquals("CercaPercorso", richiesta.getStringExtra("nomeClasse"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(10.75);
		shadowOf(lm).simulateLocation(fix);
		attendi();
		// Il primo fix chiude la schermata e torna come partenza del percorso
		assertTrue(gps.isFinishing());
		// The GPS screen's result code and intent are fed back to the route tab by hand.
		shadowOf(percorso).receiveResult(richiesta, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
		// Start text is "lat,lng" built from the fix.
		assertEquals("45.5,10.75", testo(percorso, R.id.ricerca_percorso_inizio));
	}

	// Avvio con abbonamento in una build di debug (scheda Percorso)
	private static Main avviaDebugAbbonato() {
		// The flag is set before the app starts, so the tab host built afterwards includes the
		// route tab.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		return avviaAbbonato();
	}

	// L'app delle mappe offline risulta installata (Main lo controlla all'avvio)
	private static void installaMappeOffline() {
		// Only the package name is filled in; the tests need nothing else from it.
		PackageInfo info = new PackageInfo();
		info.packageName = "it.sysaza.camperlifemaps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Route tab is index 4, after the four tabs of a non-debug build.
	 */
	private static CercaPercorso percorso(Main main) {
		main.findViewById(R.id.main_but_ricerca).performClick();
		return scheda(apri(TaRicerca.class), 4, CercaPercorso.class);
	}

	/**
	 * Fills the four route fields, sets the corridor and presses search. The seek bar progress is
	 * km minus 5: 5 km gives 0, 7 km gives 2. Empty waypoint strings give a route with start and
	 * end only.
	 */
	private static void cerca(CercaPercorso p, String inizio, String tappa1, String tappa2, String fine, int km) {
		((TextView) p.findViewById(R.id.ricerca_percorso_inizio)).setText(inizio);
		((TextView) p.findViewById(R.id.ricerca_percorso_waypoint_1)).setText(tappa1);
		((TextView) p.findViewById(R.id.ricerca_percorso_waypoint_2)).setText(tappa2);
		((TextView) p.findViewById(R.id.ricerca_percorso_fine)).setText(fine);
		((SeekBar) p.findViewById(R.id.gps_seekBar_distanza)).setProgress(km - 5);
		p.findViewById(R.id.ricerca_percorso_button_cerca).performClick();
		attendi();
	}

	/**
	 * populateItems makes the ListView build its rows under Robolectric; without it getChildCount
	 * would see none.
	 */
	private static List<String> nomi(AcListaCs a) {
		ListView lv = a.findViewById(R.id.list_selezione);
		shadowOf(lv).populateItems();
		List<String> nomi = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			nomi.add(((TextView) lv.getChildAt(i).findViewById(R.id.l_cs_nome)).getText().toString());
		return nomi;
	}

	/**
	 * The markers list held by the GoogleMap instance, read by reflection.
	 */
	private static List<Marker> marker(GoogleMap mappa) {
		return getField(mappa, "markers");
	}

	// Il marker della struttura id, dalla sua posizione
	private static Marker marker(GoogleMap mappa, int id) {
		// First icon marker within 1e-7 degrees of LAT[id] / 1e6 and LNG[id] / 1e6; markers with
		// resource id 0 are skipped.
		for (Marker m : marker(mappa))
			if (icona(m) != 0 && Math.abs(m.getPosition().latitude - LAT[id] / 1e6) < 1e-7 && Math.abs(m.getPosition().longitude - LNG[id] / 1e6) < 1e-7)
				return m;
		// Thrown instead of returning null so a missing marker fails the test naming the id.
		throw new AssertionError("Nessun marker della struttura " + id);
	}

	private static int icona(Marker m) {
		// Reads the resourceId field of the marker's icon descriptor by reflection.
		return getField(getField(m, "icon"), "resourceId");
	}

	// La camera arriva a un altro zoom, come quando l'utente la avvicina
	private static void zoom(GoogleMap mappa, int zoom) {
		// Calls the camera-change listener with the current target and the new zoom, as after a
		// user move; this helper does not write the camera field.
		GoogleMap.OnCameraChangeListener camera = getField(mappa, "onCameraChangeListener");
		CameraPosition ora = getField(mappa, "cameraPosition");
		camera.onCameraChange(new CameraPosition.Builder().target(ora.target).zoom(zoom).build());
	}
}
