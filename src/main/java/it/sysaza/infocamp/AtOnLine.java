package it.sysaza.infocamp;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests a page of the data server (e.g. "get_rp.php?nazione=Italia") for the free version,
 * stores the reply in the online tables or in preferiti and calls the caller back. With POST
 * parameters the server's reply code (Utility.POST_*) is passed to the caller's postEndend.
 */
public class AtOnLine extends AsyncTask<String, Void, Integer> {

	/**
	 * Total of the last downloaded rows: the sum of rec_cnt for regions and provinces, one per row
	 * otherwise.
	 */
	protected static int recCnt;
	private Context context;
	private String chiamante;
	private int modo;
	private List<? extends NameValuePair> parametri;

	public AtOnLine(Context context, String chiamante) {
		this.context = context;
		this.chiamante = chiamante;
	}

	// modo 1: AcSelezioneProvince apre la lista delle strutture della provincia
	public AtOnLine(Context context, String chiamante, int modo) {
		this(context, chiamante);
		this.modo = modo;
	}

	public AtOnLine(Context context, String chiamante, List<? extends NameValuePair> parametri) {
		this(context, chiamante);
		this.parametri = parametri;
	}

	@Override
	protected Integer doInBackground(String... pagina) {
		try {
			HttpPost httpPost = new HttpPost(new URI(Utility.serverUrl + pagina[0].replace(" ", "%20")));
			if (parametri != null) httpPost.setEntity(new UrlEncodedFormEntity(parametri, AtFillDb.charset));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new DefaultHttpClient().execute(httpPost).getEntity().getContent(), AtFillDb.charset));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();

			// Risposta ad un POST: codice del server
			if (parametri != null) return Integer.parseInt(sb.toString().trim());
			memorizza(pagina[0], new JSONArray(sb.toString()));
			return Utility.POST_OK;
		}
		catch (Exception e) {
			// Server non raggiungibile o risposta non valida
			return Utility.POST_TIMEOUT;
		}
	}

	/**
	 * Each object's keys are the table's columns. The town and area tables are replaced; the
	 * account's favourites are added to preferiti.
	 */
	private void memorizza(String pagina, JSONArray righe) throws Exception {
		Main.db = Main.dbHelper.getWritableDatabase();
		boolean preferiti = pagina.startsWith("get_pref.php");
		String tabella = pagina.startsWith("get_comuni.php") ? "comuni_online" : "aree_online";
		if (!preferiti) Main.db.execSQL("delete from " + tabella);
		recCnt = 0;
		for (int i = 0; i < righe.length(); i++) {
			JSONObject riga = righe.getJSONObject(i);
			ContentValues values = new ContentValues();
			if (preferiti) {
				values.put("_idp", riga.getLong("id"));
				values.put("statop", 1);
				values.put("sec", Utility.getDateTimeSec());
				values.put("note", riga.getString("note"));
				Main.db.replace("preferiti", null, values);
			}
			else {
				for (Iterator<String> colonne = riga.keys(); colonne.hasNext();) {
					String colonna = colonne.next();
					values.put(colonna, riga.getString(colonna));
				}
				Main.db.insert(tabella, null, values);
				recCnt += riga.optInt("rec_cnt", 1);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer esito) {
		// Senza dati non si richiama nessuna visualizzazione; a POST always gets its code
		if (parametri == null && esito != Utility.POST_OK) {
			Toast.makeText(context, R.string.err_fill_db_1, Toast.LENGTH_LONG).show();
			return;
		}
		switch (chiamante) {
		case "AcImpostazioni":
			((AcImpostazioni) context).postEndend(esito);
			break;
		case "AcInsVoto":
			((AcInsVoto) context).postEndend(esito);
			break;
		case "AcSelezioneRegioni":
			((AcSelezioneRegioni) context).visualizzaLista();
			break;
		case "AcSelezioneProvince":
			if (modo == 1) ((AcSelezioneProvince) context).intentElencoAree();
			else ((AcSelezioneProvince) context).visualizzaLista();
			break;
		case "AcDettaglioCs":
			((AcDettaglioCs) context).visualizza();
			break;
		case "CercaStruttura":
			((CercaStruttura) context).asyncSearchEndend();
			break;
		case "CercaCitta":
			((CercaCitta) context).asyncSearchEndend();
			break;
		case "AcCercaEntroRaggio":
			((AcCercaEntroRaggio) context).DistanzaGeoEnded();
			break;
		case "AcAggiornamentoDati":
			((AcAggiornamentoDati) context).asyncPrefEndend();
			break;
		}
	}
}
