/*
 * Counts app launches in the shared preferences and shows a rating prompt on every fifth launch,
 * once three days have passed since the first recorded one. The prompt's buttons either stop
 * further prompts or restart the wait.
 */
package it.sysaza.infocamp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatingDialog {

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context mContext) {
		// Once the rate or the decline button has stored this flag, no counting or prompting
		// happens again.
		if (Main.sPref.getBoolean(Main.res.getString(R.string.RATED_PREF_KEY), false))
			return;

		// Increment launch counter
		SharedPreferences.Editor editor = Main.sPref.edit();
		long launch_count = Main.sPref.getLong(Main.res.getString(R.string.RATE_LAUNCH_CNT_PREF_KEY), 0) + 1;
		editor.putLong(Main.res.getString(R.string.RATE_LAUNCH_CNT_PREF_KEY), launch_count);
		// Get date of first launch
		Long date_firstLaunch = Main.sPref.getLong(Main.res.getString(R.string.RATE_LAUNCH_DATE_PREF_KEY), 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(Main.res.getString(R.string.RATE_LAUNCH_DATE_PREF_KEY), date_firstLaunch);
		}
		// Wait at least n days before opening
		if (launch_count % LAUNCHES_UNTIL_PROMPT == 0)
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * Utility.MS_DAY))
				showRateDialog(mContext,editor);
		// Showing the dialog does not wait for a button, so this commits the counter at once. The
		// check above prompts on, e.g., launch 10 on day four but not on launch 5 on day one; the
		// delay is three times Utility.MS_DAY.
		editor.commit();
	}


	public static void showRateDialog(Context mContext, final SharedPreferences.Editor editor)   {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(Main.res.getString(R.string.VOTA) + " " + Main.res.getString(R.string.app_name));
		builder.setMessage(Main.res.getString(R.string.msg_vota_app));
		builder.setCancelable(false);

		// Opens the store app, falling back to the store web page when no activity handles the
		// market scheme. The rated flag is committed first so the prompt never returns.
		builder.setNegativeButton(R.string.but_like, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(Main.res.getString(R.string.RATED_PREF_KEY), true);
				editor.commit();
				dialog.dismiss();
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.sysaza.infocamp")));
				} catch (ActivityNotFoundException anfe) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.sysaza.infocamp")));
				}

			}
		});
		builder.setPositiveButton(R.string.but_no_like, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(Main.res.getString(R.string.RATED_PREF_KEY), true); // Rimuovo il prompt
	    		editor.commit();
				dialog.dismiss();
			}
		});
		// Postponing restarts the cycle by setting the counter back to zero and the first-launch
		// time to now, so the next prompt needs five more launches and three more days.
		builder.setNeutralButton(R.string.but_rimanda, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putLong(Main.res.getString(R.string.RATE_LAUNCH_CNT_PREF_KEY), 0); // Reset contatore
				editor.putLong(Main.res.getString(R.string.RATE_LAUNCH_DATE_PREF_KEY), System.currentTimeMillis()); // Setto data prima attuale
				editor.commit();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
