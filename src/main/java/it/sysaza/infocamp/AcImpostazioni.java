/*
 * Builds a settings screen from a preference XML and shows the purchase state of in-app items,
 * read from Main's static fields. Purchase clicks are forwarded to the Main instance, some entries
 * open web pages for subscription management and account creation, and one starts an online
 * account check. While resumed, the screen listens to SharedPreferences and keeps the email,
 * password and data-language summaries in step with the stored values. Changing the app language
 * rewrites the resource configuration and recreates the activity, and postEndend shows an account
 * check result and stores it as a boolean under the verification key.
 */
package it.sysaza.infocamp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class AcImpostazioni extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The activity itself, kept for dialogs, toasts and AtOnLine inside anonymous listeners, where
	 * this would mean the listener.
	 */
	private Context context;
	/**
	 * Kept as a field so that postEndend and onResume can update its summary.
	 */
	private Preference buttonVerAcc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.impostazioni);

		context = this;

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setSubtitle(R.string.IMPOSTAZIONI);
		
		
		// SubCription preference
		Preference subAnual = findPreference(Main.res.getString(R.string.ONE_YEAR_SUB_PREF_KEY));
		// A bought subscription shows a fixed hint. Otherwise the summary shows the free-version
		// notice plus the price text, with Main.subPriceStr inserted through String.format, and
		// the result is rendered as HTML.
		if(Main.inAppIsOneYearSub) {
			subAnual.setSummary(R.string.hnt_acquistato);
        }
        else {
        	String testo = String.format(Main.res.getString(R.string.msg_one_year_sub), Main.subPriceStr);
        	subAnual.setSummary(Html.fromHtml(Main.res.getString(R.string.msg_free_ver) + "\n" + testo));
        }
		// Requires Main.context to be a Main instance, because it is cast before the purchase
		// request; after the request, onBackPressed closes the settings screen.
		subAnual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference subAnual) {
                ((Main)Main.context).onOneYearSubRequest();

                onBackPressed();

                return true;
            }
        });

		
		// SubCription Rimuovi preference
		findPreference(Main.res.getString(R.string.msg_cancel_sub)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// If no activity can open the page, ActivityNotFoundException becomes a toast
            	// instead of a crash. The URL carries the device language code as hl.
            	try {
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/data/app/gplaysub.php?hl=" + Locale.getDefault().getLanguage()));
    				startActivity(intent);
        		}
            	catch (ActivityNotFoundException e) {
        			Toast.makeText(context, R.string.err_web, Toast.LENGTH_LONG).show();
        		}

                return true;
            }
        });		
		

		// Distanza stradale preference
		Preference distStradaPref = findPreference(Main.res.getString(R.string.ROAD_D_P_PREF_KEY));
		// Only the purchased case changes the summary; otherwise the summary from the XML stays,
		// and translatePref below follows the same rule.
		if(Main.inAppIsDistStrada) {
			distStradaPref.setSummary(R.string.hnt_acquistato);
        }
		distStradaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference distStradaPref) {
                ((Main)Main.context).onDistStradaBuyRequest();

                onBackPressed();
                
                return true;
            }
        });

		
		// Auto traduzione preference
		Preference translatePref = findPreference(Main.res.getString(R.string.TRANSLATE_PREF_KEY));
		if(Main.inAppIsTraduzione) {
			translatePref.setSummary(R.string.hnt_acquistato);
        }
		translatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference translatePref) {
                ((Main)Main.context).onTraduzioneBuyRequest();

                onBackPressed();
                
                return true;
            }
        });

		
		// Preference Verifica Account
		buttonVerAcc = findPreference(Main.res.getString(R.string.ACC_VER_PREF_KEY));
        buttonVerAcc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference button) {
        		// Sends the stored email as u and the MD5 of the stored password as pm, so the
        		// password itself is not sent. Both fall back to an empty string when unset.
        		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        		
        		nameValuePairs.add(new BasicNameValuePair("u", Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY), "")));
        		nameValuePairs.add(new BasicNameValuePair("pm", new Utility().MD5(Main.sPref.getString(Main.res.getString(R.string.PWD_PREF_KEY), ""))));

                // AtOnLine receives this context and the simple class name "AcImpostazioni", and
                // the request targets check_account.php.
                AtOnLine atOnLine = new AtOnLine(context, context.getClass().getSimpleName(), nameValuePairs);
                atOnLine.execute("check_account.php");

                return true;
            }
        });
        
        // Preference Nuovo Account
        Preference buttonNuovoAcc = findPreference(Main.res.getString(R.string.ACC_NEW_PREF_KEY));
        buttonNuovoAcc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference button) {
            	try {
    				// The email goes through Uri.encode so that characters such as '@' or '+' stay
    				// inside the u parameter.
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/account_input.php?u=" + Uri.encode(Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY), ""))));
    				startActivity(intent);
        		}
            	catch (ActivityNotFoundException e) {
        			Toast.makeText(context, R.string.err_web, Toast.LENGTH_LONG).show();
        		}

                return true;
            }
        });
        
        
        // In an Italian locale, both language preferences and the translation purchase are
        // disabled. In other locales, only the data-language preference is disabled, and only
        // until translation is bought.
        if(Locale.getDefault().getLanguage().equals("it")) {
        	findPreference(Main.res.getString(R.string.LANGUAGE_PREF_KEY)).setEnabled(false);
        	findPreference(Main.res.getString(R.string.LANGUAGE_PREF_APP_KEY)).setEnabled(false);
        	
        	translatePref.setEnabled(false);
        }
        else if(!Main.inAppIsTraduzione){
        	findPreference(Main.res.getString(R.string.LANGUAGE_PREF_KEY)).setEnabled(false);
        }

	}
	
	/**
	 * Utility.POST_OK marks the account verified and any other code marks it unverified. Both
	 * paths update the button summary and store the boolean before the dialog opens.
	 */
	protected void postEndend(int esito) {
		// Messaggio per utente di corretta/errata configurazione account
		SharedPreferences.Editor editor = Main.sPref.edit();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	
		if(esito == Utility.POST_OK) {
			builder.setTitle(R.string.IMP_ACCOUNT);
			builder.setMessage(R.string.account_ok);
			buttonVerAcc.setSummary(R.string.account_ok);
			
			editor.putBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), true);
		}
		else {
			builder.setTitle(R.string.ERRORE);
			builder.setMessage(R.string.account_err);
			buttonVerAcc.setSummary(R.string.account_err);
			
			editor.putBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), false);
		}

		// commit writes synchronously, so the flag is stored before the dialog is shown.
		editor.commit();

		// The dialog cannot be cancelled, so it closes only through the continue button.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
           }
        });
		builder.create().show();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
    /**
     * Registering here and unregistering in onPause means preference changes reach this activity
     * only while it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Refreshes summaries for keys that may have changed while paused. The app-language key is
		// left out because its branch calls recreate, which would resume the activity again and
		// repeat.
		updatePreference(Main.res.getString(R.string.EMAIL_PREF_KEY));
		updatePreference(Main.res.getString(R.string.PWD_PREF_KEY));

		updatePreference(Main.res.getString(R.string.LANGUAGE_PREF_KEY));
		
        // Only a stored true changes the summary; false keeps the default from the XML until a
        // check runs.
        if(Main.sPref.getBoolean(Main.res.getString(R.string.ACC_VER_PREF_KEY), false) == true) {
    		buttonVerAcc.setSummary(R.string.account_ok);

        }
        
        EditTextPreference txtPref = (EditTextPreference)findPreference(Main.res.getString(R.string.EMAIL_PREF_KEY));
		// setText also persists the value, so the listener registered above then updates the email
		// summary if the value changed.
		txtPref.setText(Utility.getEmail());
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updatePreference(key);
    }

    /**
     * Dispatches on the key, and keys not listed do nothing. An empty email or password leaves the
     * previous summary in place.
     */
    private void updatePreference(String key) {
		// Let's do something a preference value changes
		if(key.equals(Main.res.getString(R.string.EMAIL_PREF_KEY))) {
    		Preference accEmail = findPreference(key);

    		String email = Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY), "");
			if(email.length() != 0) {
				accEmail.setSummary(email);
			}
		}
		else if(key.equals(Main.res.getString(R.string.PWD_PREF_KEY))) {
    		Preference accPwd = findPreference(key);

    		String pwd = Main.sPref.getString(Main.res.getString(R.string.PWD_PREF_KEY), "");
			if(pwd.length() != 0) {
				// The password summary is shown masked as four asterisks, never as its value.
				accPwd.setSummary("****");
			}
		}
		else if(key.equals(Main.res.getString(R.string.LANGUAGE_PREF_KEY))) {
    		Preference accLangDati = findPreference(key);

    		// The value is stored as a string and parsed with a default of "0". A value of 0 shows
    		// a notice, and any other value picks its label from settings_language_text, e.g. 2
    		// shows the third entry, so the index must lie within that array.
    		int langDati = Integer.parseInt(Main.sPref.getString(Main.res.getString(R.string.LANGUAGE_PREF_KEY), "0"));
			if(langDati != 0) {
				String[] langs = Main.res.getStringArray(R.array.settings_language_text);
				accLangDati.setSummary(langs[langDati]);
			}
			else {
				accLangDati.setSummary(R.string.avviso_agg_dati_locale);
			}
		}
		else if(key.equals(Main.res.getString(R.string.LANGUAGE_PREF_APP_KEY))) {
    		int langApp = Integer.parseInt(Main.sPref.getString(Main.res.getString(R.string.LANGUAGE_PREF_APP_KEY), "0"));
    		
    		// Copies the current configuration so only the locale changes. Values 0 to 3 map to
    		// Italian, English, German and French, and any other value keeps the current locale.
    		Configuration configuration = new Configuration(Main.context.getResources().getConfiguration());

            switch(langApp) {
        		case 0:
        			configuration.locale = Locale.ITALIAN;
        			break;
        			
        		case 1:
        			configuration.locale = Locale.ENGLISH;
        			break;
        			
        		case 2:
        			configuration.locale = Locale.GERMAN;
        			break;
        			
        		case 3:
        			configuration.locale = Locale.FRANCE;
        			break;
            }
            // Applies the new locale to Main.context's resources, then recreate reloads this
            // screen's strings in the new language.
            Main.context.getResources().updateConfiguration(configuration, Main.context.getResources().getDisplayMetrics());
            
            this.recreate();
		}
	}
}
