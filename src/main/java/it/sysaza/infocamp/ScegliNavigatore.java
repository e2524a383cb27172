/*
 * Asks the user to start either Google navigation or any app handling a geo location, toward a
 * point stored as integers scaled by a million.
 */
package it.sysaza.infocamp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

public class ScegliNavigatore extends AlertDialog implements DialogInterface.OnClickListener {
	Context context;
	int lat;
	int lon;

	protected ScegliNavigatore(Context context) {
		super(context);
	}
	
	/**
	 * The constructor shows the dialog itself, so creating it is enough.
	 */
	protected ScegliNavigatore(Context context, int lat, int lon) {
		super(context);
		this.context = context;
		this.lat = lat;
		this.lon = lon;
		Resources res = context.getResources();
		setTitle(R.string.menu_navigatore);
		setCancelable(true);
		setButton(DialogInterface.BUTTON_POSITIVE, res.getText(R.string.menu_navigatore_google),this);
		setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.menu_altri_navigatori),this);
		this.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both branches convert to degrees, e.g. 45500000 becomes 45.5 in the URI, and show an
		// error toast when no installed app accepts the intent. Dismissing the cancelable dialog
		// launches nothing.
		if (which==BUTTON_POSITIVE)
			try {
				Uri uri = Uri.parse("google.navigation:q="+lat/1E6+","+lon/1E6);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(i);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(context, R.string.err_navigatore, Toast.LENGTH_LONG).show();		
			}
		else {
			try {
				Uri uri = Uri.parse("geo:"+lat/1E6+","+lon/1E6);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(i);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(context, R.string.err_navigatore, Toast.LENGTH_LONG).show();		
			}
		}
	}

}
