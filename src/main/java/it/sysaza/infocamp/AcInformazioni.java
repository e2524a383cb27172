/*
 * Shows an information screen: the installed package's version code and name, the database version
 * and, only when Main.inAppIsOneYearSub is set, the data file size and the data date saved in
 * preferences; otherwise placeholders appear. onCreate reads every value once, loads a help page
 * chosen by locale into a WebView and enables the action-bar home arrow, which
 * onOptionsItemSelected turns into a back press.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

// Activity scheda Informazioni non edit

public class AcInformazioni extends Activity {	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.informazioni);
        
 		getActionBar().setHomeButtonEnabled(true);
 		getActionBar().setDisplayHomeAsUpEnabled(true);
 		getActionBar().setSubtitle(R.string.AIUTO);	

 		// Opens the shared database into the static Main.db so getVersion below has a handle to
 		// read.
 		Main.db = Main.dbHelper.getWritableDatabase();
 		
 		// Leggo le informazioni
 		int verNum=0; String verNome ="0";
 		PackageInfo pInfo;
 	    
 		// If the package lookup throws, the defaults stay and the screen shows 0 and "0".
 		try {
 			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
 			verNum=pInfo.versionCode;
 			verNome = pInfo.versionName;
 		} catch (Exception e) { 		}

 		((TextView) findViewById(R.id.info_num_ver)).setText(""+verNum);	// Versione APK
 		((TextView) findViewById(R.id.info_nome_ver)).setText(verNome);		// Nome APK
 		((TextView) findViewById(R.id.info_db_ver)).setText(""+Main.db.getVersion());			// Versione DB
 		
   	    File dbFile = getDatabasePath("campapp.db");	
        // Visualizza la dimensione del file dei dati
		TextView tvDim = (TextView)findViewById(R.id.info_dim_dati);
		// Integer division truncates to whole kilobytes: a 1,536,000-byte file shows 1500 Kb, a
		// 1,000-byte file 0 Kb.
		if (Main.inAppIsOneYearSub) tvDim.setText(dbFile.length()/1024+" Kb"); else tvDim.setText("----");	
		// Visualizza la data del file dei dati
		TextView tvData = (TextView)findViewById(R.id.info_data_agg);
		
        
		if (Main.inAppIsOneYearSub)	tvData.setText(Main.sPref.getString(Main.res.getString(R.string.DATA_DATI_PREF_KEY),"--.--.----"));
			else tvData.setText("--.--.----");	

		// Legenda
 		WebView wv1 = ((WebView) findViewById(R.id.legenda_wv1));
 		// Only an Italian default language gets the Italian page; every other language falls back
 		// to the English one.
 		if(Locale.getDefault().getLanguage().equals("it"))
 			wv1.loadUrl("file:///android_asset/help_it.html");
 			else
 			  wv1.loadUrl("file:///android_asset/help_en.html");
 			  
 		wv1.getSettings().setDefaultTextEncodingName("utf-8");
			
        
	} // onCreate

	@Override
    public void onStart() {
		super.onStart();
      
  	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home arrow behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
}//class
