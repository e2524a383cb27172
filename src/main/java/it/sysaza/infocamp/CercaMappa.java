/*
 * Offers two ways to choose a search centre on a map: the in-app AcClusterMap, or an external map
 * app started for a result. The external option's button is hidden when offline maps are missing
 * or the app is online. The external picker opens centred on Rome when nazione is Italia and on
 * Europe otherwise. The point it returns is given a degrees-minutes-seconds label and passed, with
 * its coordinates, to AcCercaEntroRaggio.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CercaMappa extends Activity {
	
	private Context context;
	private String nazione;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init()
	{
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ricerca_mappa);
		nazione = getIntent().getStringExtra("nazione");
		
		// rendi invisibile il pulsante mappe offline se non installate o se si è on line
		if(!Main.offlineMapsInstalled || Main.onLine)
		{
			Button offlineMappe = (Button)findViewById(R.id.ricerca_mappa_button_offline);
			offlineMappe.setVisibility(View.GONE);
		}
		
		Button onlineMappe = (Button)findViewById(R.id.ricerca_mappa_button_online);
		onlineMappe.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent showMapIntent = new Intent(context, AcClusterMap.class);
				context.startActivity(showMapIntent);
			}
		});
		
		// The listener is attached even when the button was hidden above.
		Button offlineMappe = (Button)findViewById(R.id.ricerca_mappa_button_offline);
		offlineMappe.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// prima di tutto prepara il contenuto
				Intent i = new Intent("it.sysaza.camperlifemaps.PICK");
				if (nazione.equals("Italia"))
				{
					i.putExtra("c_lat_e6", Utility.LAT_E6_ROMA);
					i.putExtra("c_lng_e6", Utility.LNG_E6_ROMA);
					i.putExtra("zoom", Utility.ZOOM_NAZIONE);
				}
				else
				{	// default: centro Europa
					i.putExtra("c_lat_e6", Utility.LAT_E6_EUROPA);
					i.putExtra("c_lng_e6", Utility.LNG_E6_EUROPA);
					// Here the zoom is a literal 4, while the Italia branch uses
					// Utility.ZOOM_NAZIONE.
					i.putExtra("zoom", 4);
				}
				try
				{
					// Request code 0 is the value that onActivityResult checks for.
					startActivityForResult(i, 0);
				}
				catch(Exception e)
				{	// versione dell'applicazione troppo vecchia.
					// Reached when starting the picker throws, for example when no installed app
					// handles the action.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.ATTENZIONE);
					alertDialogBuilder.setMessage(R.string.avviso_clmaps_vecchio);
					alertDialogBuilder.setCancelable(false); 
					alertDialogBuilder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
				}
				
				
			}
		});
	}
	
	
	
	

	// Intent is the point picked on the external map
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	        	// Missing extras default to 0, and the search still opens using that point.
	        	int org_lat_e6 = intent.getIntExtra("lat_e6", 0);
	    		int org_lon_e6 = intent.getIntExtra("lng_e6", 0);
	    		
	    		SimpleGeoPoint riferimento = new SimpleGeoPoint(org_lat_e6,org_lon_e6);
	    		// open search
	    		MyGeoPoint punto = new MyGeoPoint(riferimento);
	    		
	    		// The label is the localized heading on one line, then the latitude and the
	    		// longitude in DMS, each in parentheses.
	    		String coordinate = context.getResources().getString(R.string.coordinate_DMS)+"\n";
	    		coordinate+="("+punto.getLatDegMinSec()+") ";
	    		coordinate+="("+punto.getLngDegMinSec()+")";
	    		
			    Intent cercaEntroRaggioIntent = new Intent(context, AcCercaEntroRaggio.class);
			    cercaEntroRaggioIntent.putExtra("riferimento", coordinate);
			    cercaEntroRaggioIntent.putExtra("c_lat_e6", riferimento.getLatitudeE6());
			    cercaEntroRaggioIntent.putExtra("c_lng_e6", riferimento.getLongitudeE6());
			    startActivity(cercaEntroRaggioIntent);
	        }
	    }
	}
}
