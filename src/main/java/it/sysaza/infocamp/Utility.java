/*
 * Holds the app's shared constants and helpers: server endpoints, post-result codes, cache
 * periods, bit masks for structure type, services, opening and position, map zoom levels and
 * reference coordinates, plus routines that turn those bit fields into icon and string resource
 * ids. Static helpers pick the description language, format phone numbers, build a device
 * identifier, hash strings and find the user's email, reading settings through Main.sPref and
 * Main.res. Instance methods build startup dialogs on Main.context for the EULA, missing offline
 * maps, empty or outdated local data and the yearly subscription, and pace interstitial ads.
 * Dialogs and lookups all rely on Main's static fields being set before they run.
 */
package it.sysaza.infocamp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

public class Utility {
	/*
	 * Classe contenente varie utility
	 */

	// VISUALIZZAZIONE AVVISI E MESSAGGI
	protected static boolean DEBUG;

	// SERVER URL
	protected static final String serverUrl="https://www.campguide.example/data/app/";
	protected static final String serverUrlWeb="https://www.campguide.example/";
	protected static final String serverListUrl="https://www.appmaker.example/prove/camp/app/server_list.php";
	protected static final String serverCancelSub="https://www.campguide.example/data/app/gplaysub.php?hl=";
	
	/**
	 * Not final, so other code can change this delay at runtime.
	 */
	protected static long ONLINE_DELAY = 1500;// ms

	// CAMPEGGIO ONLINE
	// CODICI RISPOSTA AL POST INS/UPD
	protected static final int POST_OK=0;
	protected static final int POST_ERR_UT_PWD=1;
	protected static final int POST_ERR_INS_UPD=2;
	protected static final int POST_ERR_DATI=3;
	protected static final int POST_TIMEOUT=-1;
	
	// CACHE LICENZE
	protected static final long LIC_CACHE_MAX_MS=30L*86400L*1000L;// Le licenze restano in cache per 30 giorni
	protected static final long LIC_CACHE_WAR_MS=25L*86400L*1000L;// Dopo 25 giorni si effettua un controllo
	
	// AREA IDONEA
	protected static final int MASK_AREA_IDONEA_CAMPEGGIO=0x0007;
	protected static final int MASK_AREA_IDONEA_CAMPER=0x0078;
	protected static final int MASK_AREA_IDONEA_TUTTO=0x00FF;

	// TIPO CAMPEGGIO, STRUTTURA E PUNTI INTERESSE
	protected static final int MASK_TIPO_CA=0x0001;
	protected static final int MASK_TIPO_AG=0x0002;
	protected static final int MASK_TIPO_VI=0x0004;
	protected static final int MASK_TIPO_AA=0x0008;
	protected static final int MASK_TIPO_CS=0x0010;
	protected static final int MASK_TIPO_PS=0x0020;
	protected static final int MASK_TIPO_CSP=0x0040;

	// SERVIZI, ATTIVITA` E PRESENZA CAMPER
	// -------- SERVIZI --------
	protected static final int MASK_SERV_CS=0x00000001;
	protected static final int MASK_SERV_BAR=0x00000002;
	protected static final int MASK_SERV_RISTORANTE=0x00000004;
	protected static final int MASK_SERV_NAVETTA=0x00000008;
	protected static final int MASK_SERV_MEZZI_P=0x00000010;
	protected static final int MASK_SERV_WIFI=0x00000020;
	protected static final int MASK_SERV_DISABILI=0x00000040;
	protected static final int MASK_SERV_ANIMALI=0x00000080;
	protected static final int MASK_SERV_PISCINA=0x00000100;
	protected static final int MASK_SERV_GIOCHI=0x00000200;
	protected static final int MASK_SERV_SPIAGGIA_P=0x00000400;
	protected static final int MASK_SERV_CAMPI_SP=0x00000800;
	// -------- SERVIZI E ATTIVITA`--------
	protected static final int MASK_SERV_ANIMAZIONE=0x00001000;
	protected static final int MASK_SERV_MARKET=0x00002000;
	protected static final int MASK_SERV_BICI=0x00004000;
	// -------- PRESENZA CAMPER --------
	protected static final int MASK_SERV_BUNGALOW=0x00008000;
	protected static final int MASK_SERV_AREA_CAMPER=0x00010000;
	protected static final int MASK_SERV_LAVATRICE=0x00020000;
	protected static final int MASK_SERV_CC=0x00040000;
	protected static final int MASK_SERV_CAMPER_STOP=0x00080000;
	protected static final int MASK_SERV_ELETTRICITA=0x01000000;
	// -------- SERVIZI --------
	protected static final int MASK_SERV_WC=0x02000000;
	protected static final int MASK_SERV_DOCCE=0x04000000;
	protected static final int MASK_SERV_PAGAMENTO=0x08000000;	

	// APERTURA E POSIZIONE CAMPEGGIO LIBERA
	// -------- APERTURA --------
	protected static final int MASK_APERTURA_SCONOSCIUTA=0x0000;
	protected static final int MASK_APERTURA_STAGIONALE=0x0001;
	protected static final int MASK_APERTURA_ANNUALE=0x0002;
	// -------- POSIZIONE --------
	protected static final int MASK_POS_MONTAGNA=0x0001;
	protected static final int MASK_POS_COLLINA=0x0002;
	protected static final int MASK_POS_CITTA=0x0004;
	protected static final int MASK_POS_CAMPAGNA=0x0008;
	protected static final int MASK_POS_TERME=0x0010;
	protected static final int MASK_POS_FIUME=0x0020;
	protected static final int MASK_POS_LAGO=0x0040;
	protected static final int MASK_POS_MARE=0x0080;
	protected static final int MASK_POS_AUT=0x0100;
	
	// MAPPE
	// ZOOM FACTOR
	protected static final int ZOOM_DETTAGLIO=15;
	protected static final int ZOOM_SELEZIONE=9;
	protected static final int ZOOM_PROVINCIA=8;
	protected static final int ZOOM_REGIONE=7;
	protected static final int ZOOM_NAZIONE=5;
	
	// LATITUDINE E LONGITUDINE RIFERITE ALL'EUROPA E A ROMA
	protected static final int LAT_E6_EUROPA=50525278;
	protected static final int LNG_E6_EUROPA=7597222;
	protected static final int LAT_E6_ROMA=41900000;
	protected static final int LNG_E6_ROMA=12483333;
	
	// ALTRE COSTANTI
	protected static final long MS_DAY=86400000;// msec in un giorno
	
	// LINGUA DESCRIZIONI
	protected static String getDescLanguageCode()
	{
		// Italian is returned both on an Italian device and whenever the translation purchase flag
		// is off, so the language preference is read only when both conditions fail.
		if (Locale.getDefault().getLanguage().equals("it") || !Main.inAppIsTraduzione)
			return "it";
		else
		{
			// Legge la lingua nelle preferenze
			int lang = Integer.parseInt(Main.sPref.getString(Main.res.getString(R.string.LANGUAGE_PREF_KEY),"0"));
			
			// Maps 1-4 to en, de, fr, es, e.g. a stored "3" gives "fr"; any other number yields
			// "it".
			if (lang==1)
				return "en";
			else if (lang==2)
				return "de";
			else if (lang==3)
				return "fr";
			else if (lang==4)
				return "es";
			else
				return "it";
		}
	}
	
	// TOAST PERSONALIZZATO
	protected static void myToast(Context Cont,String Msg){
		Toast toast = Toast.makeText(Cont, Msg, Toast.LENGTH_LONG);
		// Long toast anchored at the top center, 30 px down from the top edge instead of the
		// default bottom position.
		toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 30);
		toast.show();
	}

	// TIPO STRUTTURA - ICONA DA VISUALIZZARE
	protected static Vector<Integer> getTipoResVect(int tipo)
	{
		// Returns a Vector but holds exactly one icon id: the else-if chain adds at most one entry
		// and the fallback fills the empty case.
		Vector<Integer> tipoResV = new Vector<Integer>();
		
		if (tipo==0)
			tipoResV.addElement(R.mipmap.ic_dialog_campeggio);
		else
		{
			// Bits are tested in priority order AA, CS, PS, VI, AG, CA, CSP, so mixed types pick
			// the first match, e.g. tipo = 0x0009 (CA|AA) gives the AA icon; VI shares the
			// campground icon.
			if ((tipo & MASK_TIPO_AA)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_aa);
			else if ((tipo & MASK_TIPO_CS)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_cs);
			else if ((tipo & MASK_TIPO_PS)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_p);
			else if ((tipo & MASK_TIPO_VI)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_campeggio);
			else if ((tipo & MASK_TIPO_AG)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_agt);
			else if ((tipo & MASK_TIPO_CA)!=0)// E' un campeggio
				tipoResV.addElement(R.mipmap.ic_dialog_campeggio);
			else if ((tipo & MASK_TIPO_CSP)!=0)
				tipoResV.addElement(R.mipmap.ic_dialog_csp);
		}
		
		// Covers values whose only set bits lie outside the seven type masks, e.g. tipo = 0x0080,
		// which match no branch above.
		if (tipoResV.size()==0)
			tipoResV.addElement(R.mipmap.ic_dialog_campeggio);// Tipo non riconosciuto: icona campeggio

		return tipoResV;
	}
	
	// RETTURA IL TIPO DA AFFIANCARE ALLO STATO DI APERTURA
	protected static Vector<Integer> getTipoNameVect(int tipo)
	{
		// Same priority chain as getTipoResVect so the label always agrees with the icon; VI
		// reuses the campground label.
		Vector<Integer> tipoNameV = new Vector<Integer>();
		
		if (tipo==0)
			tipoNameV.addElement(R.string.NON_DISPONIBILE);
		else
		{
			if ((tipo & MASK_TIPO_AA)!=0)
				tipoNameV.addElement(R.string.legenda_aa);
			else if ((tipo & MASK_TIPO_CS)!=0)
				tipoNameV.addElement(R.string.legenda_cs);
			else if ((tipo & MASK_TIPO_PS)!=0)
				tipoNameV.addElement(R.string.legenda_ps);
			else if ((tipo & MASK_TIPO_VI)!=0)
				tipoNameV.addElement(R.string.legenda_ca);
			else if ((tipo & MASK_TIPO_AG)!=0)
				tipoNameV.addElement(R.string.legenda_ag);
			else if ((tipo & MASK_TIPO_CA)!=0)// E' un campeggio
				tipoNameV.addElement(R.string.legenda_ca);
			else if ((tipo & MASK_TIPO_CSP)!=0)
				tipoNameV.addElement(R.string.legenda_csp);
		}
		
		// Non-zero values with no recognised type bit, e.g. 0x0080, also end up as "not
		// available".
		if (tipoNameV.size()==0)
			tipoNameV.addElement(R.string.NON_DISPONIBILE);

		return tipoNameV;
	}

	// STRINGA CON I SERVIZI E ATTIVITA`
	protected static Vector<Integer> getCaratteristicheNameVect(int carat)
	{
		// Unlike the type helpers, every set bit adds its own entry, so the result can hold many
		// strings in ascending bit order, e.g. carat = 0x00000022 (BAR|WIFI) gives [legenda_a_bar,
		// legenda_a_wifi].
		Vector<Integer> nameV = new Vector<Integer>();
		
		if (carat==0)
			nameV.addElement(R.string.NON_DISPONIBILE);
		else
		{
			if ((carat & MASK_SERV_CS)!=0)
				nameV.addElement(R.string.legenda_a_pozzo);
		
			if ((carat & MASK_SERV_BAR)!=0)
				nameV.addElement(R.string.legenda_a_bar);
		
			if ((carat & MASK_SERV_RISTORANTE)!=0)
				nameV.addElement(R.string.legenda_a_ristorazione);
		
			if ((carat & MASK_SERV_NAVETTA)!=0)
				nameV.addElement(R.string.legenda_a_navetta);
		
			if ((carat & MASK_SERV_MEZZI_P)!=0)
				nameV.addElement(R.string.legenda_a_mezzi_pubblici);
		
			if ((carat & MASK_SERV_WIFI)!=0)
				nameV.addElement(R.string.legenda_a_wifi);
		
			if ((carat & MASK_SERV_DISABILI)!=0)
				nameV.addElement(R.string.legenda_a_disabili);
		
			if ((carat & MASK_SERV_ANIMALI)!=0)
				nameV.addElement(R.string.legenda_a_cani);
		
			if ((carat & MASK_SERV_PISCINA)!=0)
				nameV.addElement(R.string.legenda_a_piscina);
		
			if ((carat & MASK_SERV_GIOCHI)!=0)
				nameV.addElement(R.string.legenda_a_area_giochi);
		
			if ((carat & MASK_SERV_SPIAGGIA_P)!=0)
				nameV.addElement(R.string.legenda_a_spiaggia);
		
			if ((carat & MASK_SERV_CAMPI_SP)!=0)
				nameV.addElement(R.string.legenda_a_campi_sportivi);
		
			if ((carat & MASK_SERV_ANIMAZIONE)!=0)
				nameV.addElement(R.string.legenda_a_animazione);
		
			if ((carat & MASK_SERV_MARKET)!=0)
				nameV.addElement(R.string.legenda_a_market);
		
			if ((carat & MASK_SERV_BICI)!=0)
				nameV.addElement(R.string.legenda_a_noleggio_bici);
		
			if ((carat & MASK_SERV_BUNGALOW)!=0)
				nameV.addElement(R.string.legenda_a_bungalow);
		
			if ((carat & MASK_SERV_AREA_CAMPER)!=0)
				nameV.addElement(R.string.legenda_a_camper);
		
			if ((carat & MASK_SERV_LAVATRICE)!=0)
				nameV.addElement(R.string.legenda_a_lavatrice);
		
			if ((carat & MASK_SERV_CC)!=0)
				nameV.addElement(R.string.legenda_a_cc);
			
			if ((carat & MASK_SERV_CAMPER_STOP)!=0)
				nameV.addElement(R.string.legenda_a_camper_stop);	
			
			if ((carat & MASK_SERV_ELETTRICITA)!=0)
				nameV.addElement(R.string.legenda_a_elettricita);
			
			if ((carat & MASK_SERV_WC)!=0)
				nameV.addElement(R.string.legenda_a_wc);
			
			if ((carat & MASK_SERV_DOCCE)!=0)
				nameV.addElement(R.string.legenda_a_docce_calde);
			
			if ((carat & MASK_SERV_PAGAMENTO)!=0)
				nameV.addElement(R.string.legenda_a_pagamento);	
		}

		// Reached when carat is non-zero but only has bits no mask tests, e.g. 0x00100000, so the
		// caller never gets an empty list.
		if (nameV.size()==0)
			nameV.addElement(R.string.NON_DISPONIBILE);
		
		return nameV;
	}	

	// RITORNA ID DISPOSITIVO
	public static String getId(Context context)
	{
		// The pieces are joined with no separator; if ANDROID_ID comes back null, Java string
		// concatenation inserts the text "null" rather than failing.
		return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID)+Build.BRAND+Build.DEVICE+
				Build.MODEL+Build.MANUFACTURER+Build.BOARD+Build.ID;
	}
	
	// FORMATTAZIONE NUMERO DI TELEFONO
	protected static String formatPhone(String phone)	{
		String outNum = new String();
		try {
			int lenPhone=phone.length();
			int i=0;
			// Emits groups of three digits separated by dots while more than three characters
			// remain; the dot is skipped once fewer than four are left after the group, so the
			// tail can be up to four digits.
			while(i+3<lenPhone){
				outNum+=phone.substring(i,i+3);
				// Trace for "0612345678" (length 10): i=0 adds "061.", i=3 adds "234.", i=6 adds
				// "567" with no dot since 6 is not below 6, then the tail "8" gives
				// "061.234.5678".
				if (i<lenPhone-4)
					outNum+=".";
				i+=3;
			}
			// Appends whatever is left; for phones of three or fewer characters the loop never
			// runs and the input comes back unchanged, and "" stays "".
			outNum+=phone.substring(i,lenPhone);
		}
		catch (Exception e){outNum=phone;}
		return outNum;
	}
	
	// DATA E ORARIO (in secondi)
	protected static int getDateTimeSec() {
		Calendar calendar = Calendar.getInstance();    
		// Epoch milliseconds divided by 1000 and cast to int, dropping the sub-second part.
		return (int)(calendar.getTimeInMillis()/1000);
	}

	// AVVISO CON MESSAGGIO
	protected static void MyAlert(String msg)
	{
		// Built on Main.context, so it needs Main's activity context to be set and still alive.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.context);
		alertDialog.setMessage(msg);
		// A null listener on the neutral button just closes the dialog when pressed.
		alertDialog.setNeutralButton(R.string.but_continua, null);
		alertDialog.create().show();
	}
	
	// Recupera l'email dell'utente
	protected static String getEmail()
	{
		// A stored email preference takes precedence; the device accounts are scanned only when it
		// is empty.
		String emailUser=Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY),"");
        
        if (emailUser.length()==0)
        {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
            Account[] accounts = AccountManager.get(Main.context).getAccounts();
            
            // Takes the first account whose name looks like an email address; if none matches, the
            // empty string is returned.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailUser = account.name;
                    break;
                }
            }
        }
        
        return emailUser;
	}
	
	// MD5
	protected String MD5(String md5)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() without a charset uses the platform default encoding, so the same text
			// must use that encoding everywhere the hash is compared.
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Masking with 0xFF turns the signed byte into 0-255, OR 0x100 forces three hex
				// digits and substring(1,3) keeps the last two, so leading zeros survive: byte
				// 0x0A becomes "10a", then "0a". The result is 32 lowercase hex characters.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Returns null if the MD5 algorithm is not available, so callers must accept a null
			// hash.
			return null;
		}
	}

	// I SERVIZI MAPPE SONO CONSIDERATI SEMPRE SUPPORTATI
	protected void checkMapSupported(){
		// Sets the flag unconditionally; no device check is done.
		Main.mapsSupported=true;
	}
	
	// AVVISO MANCANZA SOFTWARE MAPPE OFFLINE
	protected void avvisoMappeOffline(){
		// Nothing is shown until the EULA has been accepted, so this notice never stacks on top of
		// the EULA dialog.
		if (!Main.sPref.getBoolean(Main.res.getString(R.string.EULA_PREF_KEY), false)) return;
		if (!Main.offlineMapsInstalled)
		{
			// The preference defaults to true, so the notice appears until the user picks the
			// "don't show again" button.
			if (Main.sPref.getBoolean(Main.res.getString(R.string.SHOW_OFFLINE_MAPS_PREF_KEY), true))
			{
				Builder builder = new Builder(Main.context);
				builder.setTitle(R.string.NOVITA);
				builder.setMessage(R.string.avviso_mappe_offline);
				
				builder.setCancelable(false);
				
				builder.setPositiveButton(R.string.but_continua, new OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
				});
				
				// Persists the opt-out with commit(), which writes synchronously before the dialog
				// closes.
				builder.setNegativeButton(R.string.but_non_vis_piu, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						SharedPreferences.Editor editor = Main.sPref.edit();
						editor.putBoolean(Main.res.getString(R.string.SHOW_OFFLINE_MAPS_PREF_KEY), false);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				builder.setNeutralButton(R.string.but_google_play, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						
						// Tries the store app first; if no activity handles that URI, the same
						// listing opens in a browser instead.
						try {
						    Main.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.sysaza.camperlifemaps")));
						} catch (ActivityNotFoundException anfe) {
							Main.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.sysaza.camperlifemaps")));
						}
					}
				});
				
				builder.create().show();
			}
		}
	}

	// AVVISO MANCANZA DATI LOCALI
	protected void checkDatiMancanti(){
		// Only offline mode needs local rows, so the check is skipped when online.
		if (Main.onLine) return;
		Cursor cursor=Main.db.rawQuery("SELECT _id FROM " + Main.dbTable,null);
		// The cursor is closed before building the dialog so it is not held while the user
		// decides.
		int cursorCount=cursor.getCount();
		cursor.close();
		cursor=null;

		if (cursorCount==0)
		{

			Builder builder = new Builder(Main.context);
			builder.setTitle(R.string.ATTENZIONE);
			builder.setMessage(R.string.avviso_dati_mancanti);

			builder.setCancelable(false);

			builder.setPositiveButton(R.string.but_continua, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Continue opens the data update screen; cancel just closes, leaving the empty
					// database as it is.
					Main.context.startActivity(new Intent(Main.context,AcAggiornamentoDati.class));
				}
			});

			builder.setNegativeButton(R.string.but_annulla, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();

		}


	}
	
	// AVVISO NECESSITA` AGGIORNAMENTO DATI LOCALI
	protected void checkDbUpgrade(){
		// Any non-null message from the db helper means an upgrade is due; the helper is queried
		// again for the dialog text.
		if (Main.dbHelper.getUpgradeMsg()!=null){
			Builder builder = new Builder(Main.context);
			builder.setTitle(R.string.ATTENZIONE);
			builder.setMessage(Main.dbHelper.getUpgradeMsg());
			
			builder.setCancelable(false);
			
			builder.setPositiveButton(R.string.but_continua, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Main.context.startActivity(new Intent(Main.context,AcAggiornamentoDati.class));
				}
			});
			
			builder.setNegativeButton(R.string.but_annulla, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
	}
	
	// AVVISO ABBONAMENTO ANNUALE FREE VERSION
	protected void noticeInAppBill(boolean byMenu){
		// Shown when the user is not subscribed and has not opted out, or always when opened from
		// the menu, where byMenu overrides both checks.
		if ((!Main.inAppIsOneYearSub && Main.sPref.getBoolean(Main.res.getString(R.string.SHOW_ONE_YEAR_SUB_PREF_KEY), true)) || byMenu)
		{
			Builder builder = new Builder(Main.context);
			builder.setTitle(R.string.NOVITA);
			// Three resource strings joined with newlines; the middle one is a format string
			// filled with Main.subPriceStr, and the whole is parsed as HTML so it can carry links.
			String oneYearSubMsg=Main.res.getString(R.string.msg_free_ver)+"\n"+String.format(Main.res.getString(R.string.msg_one_year_sub),Main.subPriceStr)+"\n"+Main.res.getString(R.string.msg_one_year_sub_canc);
			
			builder.setMessage(Html.fromHtml(oneYearSubMsg));
				
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.but_continua, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A fresh instance is enough here because manageAdVisualization only reads and
					// updates Main's static fields.
					new Utility().manageAdVisualization();
				}
			});

			// The opt-out button is offered only for the automatic notice, so a menu request
			// cannot disable future automatic ones.
			if (!byMenu)
				builder.setNegativeButton(R.string.but_non_vis_piu, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = Main.sPref.edit();
						editor.putBoolean(Main.res.getString(R.string.SHOW_ONE_YEAR_SUB_PREF_KEY), false);
						editor.commit();
						dialog.dismiss();
						new Utility().manageAdVisualization();
					}
				});

			// The cast requires Main.context to be the Main activity; the purchase flow itself
			// runs there.
			builder.setNeutralButton(R.string.but_acquista,new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					dialog.dismiss();
					((Main)Main.context).onOneYearSubRequest();
				}
			});
			

			AlertDialog alert = builder.create();
			alert.show();

			// Make the textview clickable. Must be called after show()
			((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	// MOSTRA EULA
	protected void viewEula(){
		// The EULA dialog appears only until accepted; afterwards the method goes straight to
		// in-app billing setup.
		if (!Main.sPref.getBoolean(Main.res.getString(R.string.EULA_PREF_KEY), false))
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.context);
			alertDialog.setTitle("EULA");
			
			// VISUALIZZA EULA IN ASSETS
			WebView wv = new WebView(Main.context);
			wv.loadUrl("file:///android_asset/eula_it_en.html");	
			wv.setBackgroundColor(Color.WHITE);
			wv.getSettings().setDefaultTextEncodingName("utf-8");
			alertDialog.setView(wv);
			
			// Not cancelable, so the user must choose accept or reject and cannot dismiss it with
			// back.
			alertDialog.setCancelable(false);
			
			alertDialog.setPositiveButton(R.string.but_ACCETTO, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Acceptance is committed before billing starts, so later startups skip the
					// dialog even if billing setup fails.
					SharedPreferences.Editor editor = Main.sPref.edit();
					editor.putBoolean(Main.res.getString(R.string.EULA_PREF_KEY), true);
					editor.commit();
					
					// Connessione e menu in app
					((Main)Main.context).initInAppBilling();
					
					dialog.dismiss();
				}
			});
			
			alertDialog.setNegativeButton(R.string.but_NON_ACCETTO, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					// Rejecting finishes the activity, so the app cannot be used without
					// accepting.
					dialog.dismiss();
					((Activity)Main.context).finish();
				}
			});
			
			alertDialog.create().show();
		}
		else
		{
			// Connessione e menu in app
			((Main)Main.context).initInAppBilling();
		}
	}
	
	// VERIFICA SE UN'APP E` INSTALLATA
	protected boolean appInstalledOrNot(String packageName){
		PackageManager pm = Main.context.getPackageManager();
		boolean appInstalled = true;
		try {
			// Only success matters; the returned info is ignored and a NameNotFoundException means
			// the package is absent.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}
	
	// VISUALIZZA ADMOB E INTERSTITIAL
	protected void manageAdVisualization(){
		// Ads run only when online and enabled; the counter advances only when an interstitial is
		// already loaded.
		if (Main.onLine && Main.enableAd) {
			if (Main.mInterstitialAd.isLoaded()) {
				// Visualizza l'interstitial una volta ogni due
				if ((Main.adReqCnt%2)==0)
					Main.mInterstitialAd.show();
				// The even check shows every other loaded request: counter 4 shows and becomes 5,
				// the next call with 5 skips and becomes 6.
				Main.adReqCnt++;
			}
		}
	}	
	
	// RITORNA PUNTI INTERESSE (MONTAGNA, MARE, etc.)
	protected static int getPosizioneName(int pos){
		// Returns a single label: bits are tested from MONTAGNA upward and the first set bit wins,
		// e.g. pos = 0x0081 (MONTAGNA|MARE) gives the mountain label; 0 or unknown bits give
		// NON_DISPONIBILE.
		if ((pos&MASK_POS_MONTAGNA)!=0)
			return R.string.legenda_pos_montagna;
		else if ((pos&MASK_POS_COLLINA)!=0)
			return R.string.legenda_pos_collina;
		else if ((pos&MASK_POS_CITTA)!=0)
			return R.string.legenda_pos_citta;
		else if ((pos&MASK_POS_CAMPAGNA)!=0)
			return R.string.legenda_pos_campagna;
		else if ((pos&MASK_POS_TERME)!=0)
			return R.string.legenda_pos_terme;
		else if ((pos&MASK_POS_FIUME)!=0)
			return R.string.legenda_pos_fiume;
		else if ((pos&MASK_POS_LAGO)!=0)
			return R.string.legenda_pos_lago;
		else if ((pos&MASK_POS_MARE)!=0)
			return R.string.legenda_pos_mare;
		else if ((pos&MASK_POS_AUT)!=0)
			return R.string.legenda_pos_au;
		else
			return R.string.NON_DISPONIBILE;
	}
}
