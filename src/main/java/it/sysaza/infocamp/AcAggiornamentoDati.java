/*
 * Runs the data update screen: the Continue button reads the language code and the stored comuni
 * database version, shows a non-cancelable progress dialog and starts an AtFillDb task, and
 * FillDbEnded closes the dialog, stores the new version and optional data date, clears the running
 * flag and reports the outcome. The result message is kept in msgFineAgg so that, if the activity
 * was paused or stopped when FillDbEnded ran, onResume shows it instead. onResume also shows or
 * hides the translation notice and purchase button by device locale, and a debug-only button
 * fetches preferences online.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class AcAggiornamentoDati extends Activity {
	private Resources res;
	private Context context;
	private	AlertDialog alert;
	private ProgressDialog pBar=null;
	private AtFillDb atFillDb=null;
	private	String msgFineAgg;
	private String language="it";
    /**
     * True between onPause or onStop and the next onResume; FillDbEnded checks it so no dialog is
     * shown while the activity is not in the foreground.
     */
    private boolean isPauseStop;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		res = context.getResources();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.aggiornamento_dati);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Null means no result is pending; onResume shows the outcome dialog only after
		// FillDbEnded has set it.
		msgFineAgg=null;
        isPauseStop=false;

        Button b=(Button)findViewById(R.id.agg_dati_button_buy_translation);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((Main)Main.context).onTraduzioneBuyRequest();
                onBackPressed();
            }
        });

		b=(Button)findViewById(R.id.agg_dati_button_continua);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                language= Utility.getDescLanguageCode();

				startMyProgressDialog();

				// The stored version, 0 when none was saved, is passed to AtFillDb together with
				// the language code read just above.
				int verDbComuni=Main.sPref.getInt(Main.res.getString(R.string.VERSIONE_DB_COMUNI_PREF_KEY), 0);

				atFillDb=new AtFillDb(context, language, verDbComuni);
				atFillDb.execute();
			}
		});

		b=(Button)findViewById(R.id.agg_dati_button_annulla);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		b=(Button)findViewById(R.id.agg_dati_imp_pref);
        // Visible only when Utility.DEBUG is set; otherwise the button is gone and cannot be
        // clicked.
        if(!Utility.DEBUG)b.setVisibility(View.GONE);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0){
				// Requests the saved preferences only for a verified account, sending the
				// URI-encoded email and the MD5 of the stored password as query parameters;
				// otherwise an alert says the account is not verified.
				if(Main.sPref.getBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), false)){
					new AtOnLine(context, context.getClass().getSimpleName()).execute("get_pref.php?u="+Uri.encode(Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY), ""))+"&pm="+ new Utility().MD5(Main.sPref.getString(Main.res.getString(R.string.PWD_PREF_KEY), "")));
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.ATTENZIONE);
					builder.setMessage(R.string.account_non_ver); 	
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
		    		AlertDialog alert=builder.create();
					alert.show();
				}
			}
		});
        
		// If the stored flag says an update is running, the progress dialog is shown again even
		// though atFillDb is still null here, so its Cancel button takes the FillDbEnded path.
		if(Main.sPref.getBoolean(Main.res.getString(R.string.AGG_DATI_RUN_PREF_KEY), false))startMyProgressDialog();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu, whose item opens AcImpostazioni, is added only when the device
        // language is not Italian.
        if(!Locale.getDefault().getLanguage().equals("it")){
            getMenuInflater().inflate(R.menu.agg_dati_activity_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_setup:
                Intent intent = new Intent(context ,AcImpostazioni.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPauseStop=false;

        // Replays a result that FillDbEnded stored while the activity was in the background; any
        // earlier alert is dismissed first so only one outcome dialog remains, and Continue closes
        // the activity.
        if (msgFineAgg!=null) {
            if (alert!=null)alert.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ESITO_AGGIORNAMENTO_DATI);
            builder.setMessage(msgFineAgg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            alert=builder.create();
            alert.show();
        }

        if (!Locale.getDefault().getLanguage().equals("it")) {

            // Without the translation purchase the notice and buy button are shown; with it the
            // notice names the chosen language and the button is hidden.
            if (!Main.inAppIsTraduzione) {
                TextView tv = (TextView) findViewById(R.id.agg_dati_desc_locale);
                tv.setVisibility(View.VISIBLE);

                Button b = (Button) findViewById(R.id.agg_dati_button_buy_translation);
                b.setVisibility(View.VISIBLE);

            } else {
                // The language preference is stored as a numeric string; for example "2" selects
                // lingue[2] from settings_language_text.
                int position = Integer.parseInt(Main.sPref.getString(Main.res.getString(R.string.LANGUAGE_PREF_KEY), "0"));
                String[] lingue = Main.res.getStringArray(R.array.settings_language_text);

                TextView tv = (TextView) findViewById(R.id.agg_dati_desc_locale);
                tv.setText(String.format(getString(R.string.msg_trad_setup), lingue[position]));
                tv.setVisibility(View.VISIBLE);

                Button b = (Button) findViewById(R.id.agg_dati_button_buy_translation);
                b.setVisibility(View.GONE);
            }
        }else{
            TextView tv=(TextView)findViewById(R.id.agg_dati_desc_locale);
            tv.setVisibility(View.GONE);

            Button b=(Button)findViewById(R.id.agg_dati_button_buy_translation);
            b.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPauseStop=true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        isPauseStop=true;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the task and dismisses any open dialog so none outlives the destroyed activity.
		if(atFillDb!=null)atFillDb.cancel(true);
		if(alert!=null)alert.dismiss();
		if (pBar!=null && pBar.isShowing()) pBar.dismiss();
	}
	
	/**
	 * Builds a new non-cancelable progress dialog on each call and replaces pBar; only its Cancel
	 * button can close it from the user side.
	 */
	protected void startMyProgressDialog() {
		pBar = new ProgressDialog(context);
		pBar.setCancelable(false);
		pBar.setButton(DialogInterface.BUTTON_NEGATIVE,res.getString(R.string.but_annulla),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a task present, cancel it; without one, end at once with an error message,
				// no date and version 0, which FillDbEnded then writes as the stored version.
				if(atFillDb!=null){
					atFillDb.cancel(true);
				}else{
					 FillDbEnded(res.getString(R.string.err_fill_db_2), null, 0);
				}
			}
		});

		pBar.setTitle(R.string.AGG_DATI);
		pBar.setMessage(res.getString(R.string.pbar_attendereAggDati));
		pBar.show();
	}
	
		
	protected void FillDbEnded(String msg, String data, int version) {
		// Kept so onResume can show the result if the alert below is skipped.
		msgFineAgg=new String(msg);
		
		if(pBar.isShowing())pBar.dismiss();

		// Clearing the running flag stops a later onCreate from reopening the progress dialog.
		Editor ed = Main.sPref.edit();
		ed.putBoolean(Main.res.getString(R.string.AGG_DATI_RUN_PREF_KEY), false);
		ed.putInt(Main.res.getString(R.string.VERSIONE_DB_COMUNI_PREF_KEY), version);
		ed.commit();

		// The date is saved only when given; the cancel path passes null and keeps the old date.
		if(data != null){
			Editor dr = Main.sPref.edit();
			dr.putString(Main.res.getString(R.string.DATA_DATI_PREF_KEY), data);
			dr.commit();
		}

		// Vibration and notification sound are best effort; any exception is ignored so the result
		// is still reported.
		try{
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(500);
	        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        Ringtone r = RingtoneManager.getRingtone(context, notification);
	        r.play();
		}catch(Exception e){}
		
		// Shown now only in the foreground; otherwise onResume shows the stored msgFineAgg.
		if(!isPauseStop){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ESITO_AGGIORNAMENTO_DATI);
			builder.setMessage(msg);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			
			alert=builder.create();
			alert.show();
		}
	}

    protected void asyncPrefEndend() {
        Utility.myToast(context, res.getString(R.string.completato_con_successo));
    }

	
}
