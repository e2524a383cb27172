/*
 * ServerDati: stand-in del server dati dell'app e delle Directions API di Google, per i test e
 * per il launcher. Lavora davvero sul piccolo archivio inventato stubs/server/dati.json (caricato
 * di nuovo ad ogni avvia()): pagine /data/app/*.php in HTTPS (porta 443) e HTTP (porta 80),
 * percorsi su /maps/api/directions/json. I percorsi sono linee rette tra i punti e le distanze
 * sono in linea d'aria (formula dell'emisenoverso).
 */

package serverdati;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Directions API, the directions path here needs no key parameter, and a successful
 * answer carries exactly one route whose legs give only a distance.
 */
public class ServerDati {

	private static final String FILE_DATI = "stubs/server/dati.json";			// relativo alla radice del progetto
	private static final String FILE_CHIAVI = "stubs/server/server.p12";		// chiave e certificato HTTPS
	private static final char[] PWD_CHIAVI = "infocamp".toCharArray();
	private static final int REC_PAGINA = 5;									// record per pagina nei download
	private static final double RAGGIO_TERRA = 6371000.0;						// metri
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

	private static Process processo;											// server avviato da avvia()
	private static final Object lockDati = new Object();							// protegge i dati (ins_rating li cambia)

	// DATI CARICATI
	private static String nazione, dataDati, dbName;
	private static int verComuni;
	private static List<JSONObject> strutture, comuni, account;

	private record Risposta(int codice, String tipo, String testo) {}

	//************************************************************************************************
	// AVVIO E ARRESTO
	//************************************************************************************************
	/**
	 * Avvia il server in un processo a parte, se non e` gia` in ascolto: sotto Robolectric il TLS del
	 * JVM dei test e` quello di Conscrypt, con cui il server HTTPS del JDK non funziona.
	 */
	public static synchronized void avvia() {
		if (inAscolto()) return;
		try {
			processo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), ServerDati.class.getName())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(processo::destroy));
			for (int i = 0; i < 300 && !inAscolto(); i++) Thread.sleep(100);
		} catch (Exception e) {
			throw new IllegalStateException("ServerDati non avviato: " + e, e);
		}
	}

	// Ferma il processo avviato da avvia(): poi le connessioni sono rifiutate
	public static synchronized void ferma() throws InterruptedException {
		if (processo == null) return;
		processo.destroy();
		processo.waitFor();
		processo = null;
	}

	private static boolean inAscolto() {
		try (Socket s = new Socket("127.0.0.1", 443); Socket t = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// Il server vero e proprio, nel processo avviato da avvia() o a mano
	public static void main(String[] args) throws Exception {
		caricaDati();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(FILE_CHIAVI)) { ks.load(in, PWD_CHIAVI); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PWD_CHIAVI);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ExecutorService esecutore = Executors.newFixedThreadPool(4);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(443), 50);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer h = HttpServer.create(new InetSocketAddress(80), 50);
		for (HttpServer srv : new HttpServer[] {s, h}) {
			srv.createContext("/", ServerDati::gestisci);
			srv.setExecutor(esecutore);
			srv.start();
		}
		System.out.println("ServerDati in ascolto sulle porte 443 (https) e 80 (http)");
	}

	private static void caricaDati() throws IOException, JSONException {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(FILE_DATI)), StandardCharsets.UTF_8));
		synchronized (lockDati) {
			nazione = d.getString("nazione");
			dataDati = d.getString("dt");
			verComuni = d.getInt("vc");
			dbName = d.optString("dbName", "");
			strutture = lista(d.getJSONArray("strutture"));
			strutture.sort(Comparator.comparingInt(o -> o.optInt("_id")));
			comuni = lista(d.getJSONArray("comuni"));
			comuni.sort(Comparator.comparing(o -> o.optString("comune").toLowerCase(Locale.ROOT)));
			account = lista(d.optJSONArray("account") == null ? new JSONArray() : d.getJSONArray("account"));
		}
	}

	private static List<JSONObject> lista(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	//************************************************************************************************
	// GESTIONE RICHIESTE
	//************************************************************************************************
	private static void gestisci(HttpExchange ex) throws IOException {
		Risposta r;
		try {
			Map<String, String> par = leggiParametri(ex);
			String path = ex.getRequestURI().getPath();
			int i = path.lastIndexOf("/data/app/");
			if (path.equals("/maps/api/directions/json")) {
				synchronized (lockDati) { r = new Risposta(200, "application/json", direzioni(par).toString()); }
			} else if (i >= 0) {
				synchronized (lockDati) { r = pagina(path.substring(i + "/data/app/".length()), par); }
			} else {
				r = null;
			}
			if (r == null) r = new Risposta(404, "text/plain", "Pagina non trovata");
		} catch (Exception e) {
			r = new Risposta(500, "text/plain", "Errore: " + e);
		}
		byte[] corpo = r.testo().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", r.tipo() + "; charset=UTF-8");
		ex.sendResponseHeaders(r.codice(), corpo.length);
		ex.getResponseBody().write(corpo);
		ex.close();
	}

	private static Risposta pagina(String pagina, Map<String, String> par) throws JSONException {
		switch (pagina) {
		case "get_rp.php": return json(getRp(par));
		case "get_list.php": return json(getList(par));
		case "get_comuni.php": return json(getComuni(par));
		case "get_marker.php": return json(getMarker(par));
		case "check_account.php": return testo(vuoto(par.get("u")) || vuoto(par.get("pm")) ? "3"
				: trovaAccount(par) == null ? "1" : "0");
		case "ins_rating.php": return testo(insRating(par));
		case "get_pref.php": {
			JSONObject acc = trovaAccount(par);
			return json(acc == null || acc.optJSONArray("preferiti") == null ? new JSONArray() : acc.getJSONArray("preferiti"));
		}
		case "view_rating.php": return html(viewRating(intero(par, "id")));
		case "foto_img.php": {
			JSONObject s = struttura(intero(par, "id"));
			return html(s == null ? "<p>Struttura non trovata</p>" : s.optString("foto").isEmpty()
					? "<h3>" + esc(s.getString("nome")) + "</h3><p>Nessuna foto disponibile</p>"
					: "<h3>" + esc(s.getString("nome")) + "</h3><img src=\"foto/" + esc(s.getString("foto")) + "\" alt=\""
						+ esc(s.getString("foto")) + "\">");
		}
		case "tot_rec.php": {
			JSONObject o = new JSONObject().put("dt", dataDati).put("vc", verComuni);
			if (!dbName.isEmpty()) o.put("dbName", dbName);
			return json(new JSONArray().put(o));
		}
		case "camp.php": return json(campPagina(intero(par, "pag"), par.get("lng")));
		case "comuni.php": return json(comuniPagina(intero(par, "pag")));
		default: return null;
		}
	}

	private static Risposta json(JSONArray a) { return new Risposta(200, "application/json", a.toString()); }
	private static Risposta testo(String t) { return new Risposta(200, "text/plain", t); }
	private static Risposta html(String corpo) {
		return new Risposta(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Server dati</title></head><body>\n"
				+ corpo + "\n</body></html>\n");
	}

	//************************************************************************************************
	// REGIONI, PROVINCE, LISTE, MARKER E COMUNI
	//************************************************************************************************
	private static JSONArray getRp(Map<String, String> par) throws JSONException {
		String regione = par.get("regione");
		String naz = par.get("nazione");
		JSONArray a = new JSONArray();
		if (naz != null ? !naz.equalsIgnoreCase(nazione) : regione == null) return a;
		TreeMap<String, Integer> conteggi = new TreeMap<>();
		// posizione di ogni riga: la struttura con coordinate di _id piu' basso
		Map<String, JSONObject> posizioni = new HashMap<>();
		for (JSONObject s : strutture) {
			if (regione != null && !regione.equalsIgnoreCase(s.getString("regione"))) continue;
			if (!passaFiltri(s, par)) continue;
			String chiave = s.getString(regione == null ? "regione" : "provincia");
			conteggi.merge(chiave, 1, Integer::sum);
			if (coordinate(s)) posizioni.merge(chiave, s, (v, n) -> n.optInt("_id") < v.optInt("_id") ? n : v);
		}
		int id = 1;
		for (Map.Entry<String, Integer> e : conteggi.entrySet()) {
			JSONObject o = new JSONObject().put("_id", id++).put("nazione", nazione);
			if (regione == null) {
				o.put("regione", e.getKey());
			} else {
				o.put("regione", regioneDi(e.getKey())).put("provincia", e.getKey());
			}
			JSONObject p = posizioni.getOrDefault(e.getKey(), new JSONObject());
			o.put("lat_e6", p.optInt("lat_e6")).put("lng_e6", p.optInt("lng_e6"));
			a.put(o.put("rec_cnt", e.getValue()));
		}
		return a;
	}

	private static String regioneDi(String provincia) throws JSONException {
		for (JSONObject s : strutture) if (s.getString("provincia").equals(provincia)) return s.getString("regione");
		return "";
	}

	private static JSONArray getList(Map<String, String> par) throws JSONException {
		String lingua = par.getOrDefault("lingua", "it");
		List<JSONObject> trovate = new ArrayList<>();
		boolean raggio = false;
		double lat = 0, lng = 0, m = 0;
		if (par.containsKey("id")) {
			JSONObject s = struttura(intero(par, "id"));
			if (s != null) trovate.add(s);
		} else if (par.containsKey("nome")) {
			String nome = par.get("nome").toLowerCase(Locale.ROOT);
			for (JSONObject s : strutture) if (s.getString("nome").toLowerCase(Locale.ROOT).contains(nome)) trovate.add(s);
		} else if (par.containsKey("regione") && par.containsKey("provincia")) {
			for (JSONObject s : strutture)
				if (s.getString("regione").equalsIgnoreCase(par.get("regione"))
						&& s.getString("provincia").equalsIgnoreCase(par.get("provincia"))) trovate.add(s);
		} else if (par.containsKey("lat") && par.containsKey("lng") && par.containsKey("m")) {
			raggio = true;
			lat = decimale(par, "lat") / 1e6;
			lng = decimale(par, "lng") / 1e6;
			m = decimale(par, "m");
			for (JSONObject s : strutture)
				if (coordinate(s) && distanza(lat, lng, s.getInt("lat_e6") / 1e6, s.getInt("lng_e6") / 1e6) <= m) trovate.add(s);
		}
		trovate.removeIf(s -> !passaFiltri(s, par));
		if (raggio) {
			final double la = lat, ln = lng;
			trovate.sort(Comparator.comparingDouble(s -> distanza(la, ln, s.optInt("lat_e6") / 1e6, s.optInt("lng_e6") / 1e6)));
		} else {
			trovate.sort(Comparator.comparing(s -> s.optString("nome").toLowerCase(Locale.ROOT)));
		}
		JSONArray a = new JSONArray();
		for (JSONObject s : trovate) {
			JSONObject o = new JSONObject().put("_id", s.getInt("_id")).put("nazione", nazione);
			for (String k : new String[] {"regione", "provincia", "comune", "via", "nome"}) o.put(k, s.getString(k));
			o.put("descrizione", descrizione(s, lingua));
			for (String k : new String[] {"web", "telefono", "email"}) o.put(k, s.optString(k));
			for (String k : new String[] {"tipo", "caratteristiche", "posizione", "apertura", "lat_e6", "lng_e6"}) o.put(k, s.getInt(k));
			for (String k : new String[] {"punteggio", "p_piazzola", "p_adulto", "p_bambino"}) o.put(k, s.optDouble(k, 0));
			o.put("data_ver", s.getString("data_ver")).put("foto", s.optString("foto"));
			if (raggio) o.put("metri", (int) Math.round(distanza(lat, lng, s.getInt("lat_e6") / 1e6, s.getInt("lng_e6") / 1e6)));
			a.put(o);
		}
		return a;
	}

	private static JSONArray getMarker(Map<String, String> par) throws JSONException {
		JSONArray a = new JSONArray();
		String regione = par.get("regione");
		String naz = par.get("nazione");
		if (regione == null && (naz == null || !naz.equalsIgnoreCase(nazione))) return a;
		for (JSONObject s : strutture) {
			if (regione != null && !regione.equalsIgnoreCase(s.getString("regione"))) continue;
			if (!coordinate(s) || !passaFiltri(s, par)) continue;		// senza posizione non c'e` marker
			a.put(new JSONObject().put("_id", s.getInt("_id")).put("t", s.getInt("tipo"))
					.put("la", s.getInt("lat_e6") * 10).put("ln", s.getInt("lng_e6") * 10).put("a", s.getInt("apertura")));
		}
		return a;
	}

	private static JSONArray getComuni(Map<String, String> par) throws JSONException {
		String inizio = par.getOrDefault("comune", "").toLowerCase(Locale.ROOT);
		JSONArray a = new JSONArray();
		for (JSONObject c : comuni)
			if (c.getString("comune").toLowerCase(Locale.ROOT).startsWith(inizio))
				a.put(new JSONObject().put("comune", c.getString("comune")).put("lat_e6", c.getInt("lat_e6")).put("lng_e6", c.getInt("lng_e6")));
		return a;
	}

	// filtri come in AcFiltri.getQuery(): un valore 0 (o assente) significa filtro non attivo
	private static boolean passaFiltri(JSONObject s, Map<String, String> par) {
		int ft = intero(par, "ft"), fp = intero(par, "fp"), fa = intero(par, "fa"), fc = intero(par, "fc");
		return (ft == 0 || (s.optInt("tipo") & ft) > 0)
				&& (fp == 0 || s.optInt("posizione") == fp)
				&& (fa == 0 || s.optInt("apertura") == fa)
				&& (fc == 0 || (s.optInt("caratteristiche") & fc) == fc);
	}

	//************************************************************************************************
	// ACCOUNT, VOTI E PREFERITI
	//************************************************************************************************
	private static JSONObject trovaAccount(Map<String, String> par) throws JSONException {
		String u = par.get("u"), pm = par.get("pm");
		if (vuoto(u) || vuoto(pm)) return null;
		for (JSONObject a : account)
			if (a.getString("email").equalsIgnoreCase(u.trim()) && a.getString("pm").equalsIgnoreCase(pm.trim())) return a;
		return null;
	}

	private static String insRating(Map<String, String> par) throws JSONException {
		if (vuoto(par.get("u")) || vuoto(par.get("pm"))) return "3";
		JSONObject acc = trovaAccount(par);
		if (acc == null) return "1";
		int id = intero(par, "id"), v = intero(par, "v");
		if (struttura(id) == null || v < 1 || v > 5) return "3";
		JSONArray voti = acc.optJSONArray("voti");
		if (voti == null) acc.put("voti", voti = new JSONArray());
		JSONObject voto = new JSONObject().put("id", id).put("v", v).put("t", par.getOrDefault("t", ""));
		int pos = voti.length();
		for (int i = 0; i < voti.length(); i++) if (voti.getJSONObject(i).getInt("id") == id) pos = i;
		voti.put(pos, voto);														// un voto per account e struttura
		List<JSONObject> tutti = votiDi(id);
		double somma = 0;
		for (JSONObject x : tutti) somma += x.getInt("v");
		struttura(id).put("punteggio", somma / tutti.size());
		return "0";
	}

	private static List<JSONObject> votiDi(int id) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : account) {
			JSONArray voti = a.optJSONArray("voti");
			for (int i = 0; voti != null && i < voti.length(); i++) if (voti.getJSONObject(i).getInt("id") == id) l.add(voti.getJSONObject(i));
		}
		return l;
	}

	private static String viewRating(int id) throws JSONException {
		JSONObject s = struttura(id);
		if (s == null) return "<p>Struttura non trovata</p>";
		StringBuilder sb = new StringBuilder("<h3>" + esc(s.getString("nome")) + "</h3>\n");
		List<JSONObject> voti = votiDi(id);
		sb.append(String.format(Locale.ROOT, "<p>Punteggio: %.1f/5 (%d voti)</p>\n", s.optDouble("punteggio", 0), voti.size()));
		if (voti.isEmpty()) sb.append("<p>Nessun voto</p>");
		for (JSONObject v : voti) sb.append("<p>").append(v.getInt("v")).append("/5 - ").append(esc(v.optString("t"))).append("</p>\n");
		return sb.toString();
	}

	//************************************************************************************************
	// DOWNLOAD DEI DATI (AtFillDb)
	//************************************************************************************************
	private static JSONArray campPagina(int pag, String lingua) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = pag * REC_PAGINA; pag >= 0 && i < Math.min(strutture.size(), (pag + 1) * REC_PAGINA); i++) {
			JSONObject s = strutture.get(i);
			a.put(new JSONObject().put("id", s.getInt("_id")).put("n", nazione).put("r", s.getString("regione"))
					.put("p", s.getString("provincia")).put("c", s.getString("comune")).put("v", s.optString("via"))
					.put("no", s.getString("nome")).put("d", descrizione(s, lingua)).put("w", s.optString("web"))
					.put("te", s.optString("telefono")).put("e", s.optString("email")).put("t", s.getInt("tipo"))
					.put("ca", s.getInt("caratteristiche")).put("po", s.getInt("posizione")).put("a", s.getInt("apertura"))
					.put("lat", s.getInt("lat_e6") * 10).put("lon", s.getInt("lng_e6") * 10)
					.put("pp", s.optDouble("p_piazzola", 0)).put("pa", s.optDouble("p_adulto", 0)).put("pb", s.optDouble("p_bambino", 0))
					.put("dv", s.getString("data_ver")).put("f", s.optString("foto")).put("ra", s.optDouble("punteggio", 0)));
		}
		return a.length() == 0 ? new JSONArray().put(new JSONObject().put("r", "FINE")) : a;
	}

	private static JSONArray comuniPagina(int pag) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = pag * REC_PAGINA; pag >= 0 && i < Math.min(comuni.size(), (pag + 1) * REC_PAGINA); i++) {
			JSONObject c = comuni.get(i);
			a.put(new JSONObject().put("c", c.getString("comune")).put("lat", c.getInt("lat_e6") * 10).put("lon", c.getInt("lng_e6") * 10));
		}
		return a.length() == 0 ? new JSONArray().put(new JSONObject().put("c", "FINE")) : a;
	}

	//************************************************************************************************
	// DIRECTIONS API (percorsi in linea retta)
	//************************************************************************************************
	private static JSONObject direzioni(Map<String, String> par) throws JSONException {
		List<double[]> punti = new ArrayList<>();
		punti.add(luogo(par.get("origin")));
		String wp = par.get("waypoints");
		if (!vuoto(wp))
			for (String w : wp.split("\\|")) if (!w.startsWith("optimize:")) punti.add(luogo(w.startsWith("via:") ? w.substring(4) : w));
		punti.add(luogo(par.get("destination")));
		// Any point that cannot be resolved gives NOT_FOUND here, including a missing origin or
		// destination, which the Directions API reports as INVALID_REQUEST instead.
		if (punti.contains(null)) return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
		JSONArray legs = new JSONArray();
		double nord = -90, sud = 90, est = -180, ovest = 180;
		for (int i = 0; i < punti.size(); i++) {
			double[] p = punti.get(i);
			nord = Math.max(nord, p[0]); sud = Math.min(sud, p[0]); est = Math.max(est, p[1]); ovest = Math.min(ovest, p[1]);
			if (i == 0) continue;
			int metri = (int) Math.round(distanza(punti.get(i - 1)[0], punti.get(i - 1)[1], p[0], p[1]));
			// The text is always metric because the units parameter is ignored, while the
			// Directions API honours units=imperial with miles and feet.
			String testo = metri < 1000 ? metri + " m" : String.format(Locale.ROOT, "%.1f km", metri / 1000.0);
			// Each leg holds only a distance, whereas Directions API legs also carry duration,
			// start and end locations, and steps.
			legs.put(new JSONObject().put("distance", new JSONObject().put("value", metri).put("text", testo)));
		}
		JSONObject bounds = new JSONObject().put("northeast", new JSONObject().put("lat", nord).put("lng", est))
				.put("southwest", new JSONObject().put("lat", sud).put("lng", ovest));
		JSONObject route = new JSONObject().put("legs", legs).put("bounds", bounds)
				.put("overview_polyline", new JSONObject().put("points", polilinea(punti)));
		// Exactly one route is returned and an alternatives parameter is ignored, while the
		// Directions API can return several routes.
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	// "lat,lng" in gradi oppure nome di un comune dei dati; null se sconosciuto
	private static double[] luogo(String testo) throws JSONException {
		if (vuoto(testo)) return null;
		Matcher mt = LAT_LNG.matcher(testo);
		if (mt.matches()) {
			double la = Double.parseDouble(mt.group(1)), ln = Double.parseDouble(mt.group(2));
			return Math.abs(la) <= 90 && Math.abs(ln) <= 180 ? new double[] {la, ln} : null;
		}
		// A place name is matched, ignoring case, only against the comuni of the loaded data,
		// whereas the Directions API geocodes any address.
		for (JSONObject c : comuni)
			if (c.getString("comune").equalsIgnoreCase(testo.trim())) return new double[] {c.getInt("lat_e6") / 1e6, c.getInt("lng_e6") / 1e6};
		return null;
	}

	// formato "encoded polyline" di Google, precisione 1e-5
	private static String polilinea(List<double[]> punti) {
		StringBuilder sb = new StringBuilder();
		long latPrec = 0, lngPrec = 0;
		for (double[] p : punti) {
			long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
			codifica(la - latPrec, sb);
			codifica(ln - lngPrec, sb);
			latPrec = la;
			lngPrec = ln;
		}
		return sb.toString();
	}

	private static void codifica(long valore, StringBuilder sb) {
		long v = valore < 0 ? ~(valore << 1) : valore << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	//************************************************************************************************
	// UTILITY
	//************************************************************************************************
	private static double distanza(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * RAGGIO_TERRA * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static boolean coordinate(JSONObject s) {
		return s.optInt("lat_e6") != 0 || s.optInt("lng_e6") != 0;
	}

	private static JSONObject struttura(int id) {
		for (JSONObject s : strutture) if (s.optInt("_id") == id) return s;
		return null;
	}

	// descrizione nella lingua chiesta se c'e`, altrimenti in italiano
	private static String descrizione(JSONObject s, String lingua) {
		JSONObject d = s.optJSONObject("descrizione");
		if (d == null) return s.optString("descrizione");
		String t = d.optString(lingua == null ? "it" : lingua.toLowerCase(Locale.ROOT), "");
		return t.isEmpty() ? d.optString("it") : t;
	}

	private static boolean vuoto(String s) { return s == null || s.trim().isEmpty(); }

	private static int intero(Map<String, String> par, String nome) {
		try { return (int) decimale(par, nome); } catch (NumberFormatException e) { return 0; }
	}

	private static double decimale(Map<String, String> par, String nome) {
		String v = par.get(nome);
		try { return v == null ? 0 : Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// parametri dalla query e, per i POST di form, dal corpo (il corpo vince)
	private static Map<String, String> leggiParametri(HttpExchange ex) throws IOException {
		Map<String, String> par = new HashMap<>();
		aggiungi(par, ex.getRequestURI().getRawQuery());
		byte[] corpo = ex.getRequestBody().readAllBytes();
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (corpo.length > 0 && (tipo == null || tipo.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")))
			aggiungi(par, new String(corpo, StandardCharsets.ISO_8859_1));
		return par;
	}

	private static void aggiungi(Map<String, String> par, String testo) {
		if (testo == null) return;
		for (String coppia : testo.split("&")) {
			if (coppia.isEmpty()) continue;
			int i = coppia.indexOf('=');
			par.put(URLDecoder.decode(i < 0 ? coppia : coppia.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
