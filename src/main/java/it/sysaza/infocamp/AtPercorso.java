package it.sysaza.infocamp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks Google Directions for the route from inizio to fine through the waypoints ("A|B"), keeps
 * its line in Main.directionsPolyline and its bounds in Main.directionsBounds, and fills dr_tmp
 * with the structures of Main.dbTable within fasciaKm of the route. Errors: 1 the service found
 * no route, 2 no answer.
 */
public class AtPercorso extends AsyncTask<Void, Void, Integer> {

	private ProgressDialog pBar;
	private Context context;
	private String inizio, waypoints, fine;
	private int fasciaKm;
	private boolean evitaPedaggi, evitaAutostrade;

	public AtPercorso(Context context, String inizio, String waypoints, String fine, int fasciaKm,
			boolean evitaPedaggi, boolean evitaAutostrade) {
		this.context = context;
		this.inizio = inizio;
		this.waypoints = waypoints;
		this.fine = fine;
		this.fasciaKm = fasciaKm;
		this.evitaPedaggi = evitaPedaggi;
		this.evitaAutostrade = evitaAutostrade;
	}

	@Override
	protected void onPreExecute() {
		pBar = new ProgressDialog(context);
		pBar.setMessage(context.getResources().getString(R.string.pbar_attendereStada));
		pBar.show();
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			// Stesso servizio di AtDistanzaStradale
			StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/directions/json?origin=");
			url.append(URLEncoder.encode(inizio, "UTF-8"));
			url.append("&destination=" + URLEncoder.encode(fine, "UTF-8"));
			if (waypoints.length() != 0) url.append("&waypoints=" + URLEncoder.encode(waypoints, "UTF-8"));
			String evita = (evitaPedaggi ? "tolls" : "") + (evitaPedaggi && evitaAutostrade ? "|" : "") + (evitaAutostrade ? "highways" : "");
			if (evita.length() != 0) url.append("&avoid=" + URLEncoder.encode(evita, "UTF-8"));
			url.append("&units=metric&sensor=false");

			HttpURLConnection connessione = (HttpURLConnection) new URL(url.toString()).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connessione.getInputStream(), "UTF-8"));
			StringBuilder risposta = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				risposta.append(line);
			}
			reader.close();
			connessione.disconnect();

			JSONObject json = new JSONObject(risposta.toString());
			if (!json.getString("status").equals("OK")) return 1;
			JSONObject route = json.getJSONArray("routes").getJSONObject(0);
			JSONObject bounds = route.getJSONObject("bounds");
			Main.directionsBounds = new LatLngBounds(getLatLng(bounds.getJSONObject("southwest")), getLatLng(bounds.getJSONObject("northeast")));
			Main.directionsPolyline = decodifica(route.getJSONObject("overview_polyline").getString("points"));
		}
		catch (Exception e) {
			return 2;
		}

		// Strutture entro la fascia dal percorso
		List<LatLng> punti = Main.directionsPolyline.getPoints();
		Main.db = Main.dbHelper.getWritableDatabase();
		Main.db.execSQL("delete from dr_tmp");
		Cursor cur = Main.db.rawQuery("SELECT _id,lat_e6,lng_e6 FROM " + Main.dbTable + " WHERE lat_e6 != 0 AND lng_e6 != 0", null);
		while (cur.moveToNext()) {
			int metri = (int) distanzaDalPercorso(cur.getInt(1) / 1e6, cur.getInt(2) / 1e6, punti);
			if (metri <= fasciaKm * 1000) {
				ContentValues cv = new ContentValues();
				cv.put("id_cs", cur.getInt(0));
				cv.put("metri", metri);
				Main.db.insert("dr_tmp", null, cv);
			}
		}
		cur.close();
		return 0;
	}

	@Override
	protected void onPostExecute(Integer errore) {
		if (pBar.isShowing()) pBar.dismiss();
		if (errore != 0)
			((CercaPercorso) context).asyncSearchEndend(errore);
		else
			((CercaPercorso) context).asyncSearchEndend(errore, "ORDER BY dr_tmp.metri", inizio + " - " + fine);
	}

	private static LatLng getLatLng(JSONObject punto) throws Exception {
		return new LatLng(punto.getDouble("lat"), punto.getDouble("lng"));
	}

	/**
	 * Decodes Google's encoded polyline: for each point, latitude then longitude as the change from
	 * the previous point in 1E-5 degrees, in 5-bit groups plus 63 with bit 0x20 meaning "more".
	 */
	private static PolylineOptions decodifica(String codice) {
		PolylineOptions linea = new PolylineOptions();
		int[] coordinate = new int[2];
		int indice = 0;
		while (indice < codice.length()) {
			for (int c = 0; c < 2; c++) {
				int valore = 0, shift = 0, b;
				do {
					b = codice.charAt(indice++) - 63;
					valore |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				coordinate[c] += (valore & 1) != 0 ? ~(valore >> 1) : (valore >> 1);
			}
			linea.add(new LatLng(coordinate[0] / 1E5, coordinate[1] / 1E5));
		}
		return linea;
	}

	/**
	 * Metres from the point to the nearest segment of the route, on the same flat approximation as
	 * AtDistanzaGeo (radius 6366500 m, longitude scaled by the cosine of the latitude).
	 */
	private static double distanzaDalPercorso(double lat, double lng, List<LatLng> punti) {
		double minima = Double.MAX_VALUE;
		double coseno = Math.cos(Math.toRadians(lat));
		for (int i = 0; i < punti.size(); i++) {
			LatLng a = punti.get(i);
			LatLng b = punti.get(Math.min(i + 1, punti.size() - 1));
			// Estremi del segmento in metri, con il punto nell'origine
			double ax = Math.toRadians(a.longitude - lng) * coseno * 6366500;
			double ay = Math.toRadians(a.latitude - lat) * 6366500;
			double dx = Math.toRadians(b.longitude - a.longitude) * coseno * 6366500;
			double dy = Math.toRadians(b.latitude - a.latitude) * 6366500;
			double lung2 = dx * dx + dy * dy;
			double t = lung2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lung2));
			minima = Math.min(minima, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return minima;
	}
}
