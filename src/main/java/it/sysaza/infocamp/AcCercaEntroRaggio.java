/*
 * Lets the user search for entries within a radius of a reference point received in the intent
 * extras, chosen on a seek bar from 0 to 51 km. Online the search goes through AtOnLine, offline
 * through AtDistanzaGeo; DistanzaGeoEnded then either starts a road-distance pass with
 * AtDistanzaStradale, when the box is checked and the feature is bought, or opens AcListaCs with
 * straight-line queries. DistanzaStradaleEnded opens the list with road-distance queries, or on
 * error shows an alert and falls back to the straight-line list.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class AcCercaEntroRaggio extends Activity implements OnSeekBarChangeListener{
	private Context context;
	private Resources res;
	private SeekBar sbDistanza;
	private TextView tvDistanza;
	private CheckBox cbEnCalcDistStradale;
	private String riferimento;
	/**
	 * Integer coordinates from the c_lat_e6 and c_lng_e6 extras; 0 is the default for a missing
	 * extra and blocks the search.
	 */
	private int rifLat,rifLng;
	private Button btCerca;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cerca_entro_raggio);
		
		rifLat = rifLng = 0;
		context=this;
		res = getResources();
		
		Intent startIntent = getIntent();
		rifLat = startIntent.getIntExtra("c_lat_e6", 0);
		rifLng = startIntent.getIntExtra("c_lng_e6", 0);
		riferimento=startIntent.getStringExtra("riferimento");
		
		TextView tvRif =(TextView) findViewById(R.id.calcolo_distanza_tvRiferimento);
		tvRif.setText(riferimento);

		tvDistanza=(TextView)findViewById(R.id.tvDistanza);
	
		sbDistanza=(SeekBar)findViewById(R.id.gps_seekBar_distanza);

		cbEnCalcDistStradale=(CheckBox)findViewById(R.id.gps_check_en_stradale);
		cbEnCalcDistStradale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Checking the box without the road-distance purchase offers to buy it through
				// Main; the box stays checked either way, but DistanzaGeoEnded also requires the
				// purchase before computing road distances.
				if(isChecked && !Main.inAppIsDistStrada){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.ATTENZIONE);
					builder.setMessage(Main.res.getString(R.string.msg_road_d_p)); 	
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							((Main)Main.context).onDistStradaBuyRequest();
						}
					});

					builder.setNegativeButton(R.string.but_annulla, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		    		AlertDialog alert=builder.create();
					alert.show();	
				}
			}
		});
		
		btCerca=(Button)findViewById(R.id.distanza_button_cerca);
		btCerca.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Searches only when both coordinates are non-zero; the radius is sent in meters,
				// so progress 10 gives 10000.
				if(rifLat!=0 && rifLng!=0){
					if (Main.onLine ){
						new AtOnLine(context, context.getClass().getSimpleName()).execute("get_list.php?lat=" + rifLat +"&lng="+rifLng+"&m="+sbDistanza.getProgress()*1000+"&lingua="+Utility.getDescLanguageCode());
					} else {
						new AtDistanzaGeo(context, rifLat, rifLng, sbDistanza.getProgress()*1000).execute();
					}
				}				
				
			}
		});
		
		// Range 0 to 51 km; setting progress 10 after the listener is registered fires
		// onProgressChanged, so the label starts at "10 Km".
		this.sbDistanza.setMax(51);
		this.sbDistanza.setOnSeekBarChangeListener(this);
		this.sbDistanza.setProgress(10);
	} 
	
	@Override
	public void onPause(){
		super.onPause();
				
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void intentTeorica(){
        Intent listIntent = new Intent(context, AcListaCs.class);
		// No bind arguments are passed because the queries below are complete strings.
		listIntent.putExtra("queryArgs", (String[]) null);
		// Online, rows come from Main.dbTable, keeping metri >= 0 sorted nearest first; offline,
		// they come from the dt_tmp join with aree, sorted by descending metri.
		if (Main.onLine){
			String query = "SELECT * FROM " + Main.dbTable + " WHERE metri >= 0 ORDER BY metri";
			listIntent.putExtra("query", query);
			listIntent.putExtra("queryMappa", query);
		}else{
			listIntent.putExtra("query", "SELECT aree._id,aree.nome, aree.comune, aree.tipo, aree.posizione, aree.caratteristiche,aree.p_piazzola, aree.p_adulto, aree.p_bambino, aree.via,aree.punteggio, dt_tmp.metri FROM dt_tmp JOIN aree ON dt_tmp.id_cs=aree._id ORDER BY dt_tmp.metri DESC");
			listIntent.putExtra("queryMappa", "SELECT aree._id,aree.tipo,aree.lat_e6,aree.lng_e6,apertura FROM dt_tmp JOIN aree ON dt_tmp.id_cs=aree._id ORDER BY dt_tmp.metri DESC");
		}
		listIntent.putExtra("titolo", res.getString(R.string.tit_dist_l_aria));
		listIntent.putExtra("c_lat_e6", rifLat);
        listIntent.putExtra("c_lng_e6", rifLng);
        listIntent.putExtra("campo_distanza", true);
        startActivity(listIntent);
	}
	
	/**
	 * Runs after the straight-line pass; road distances are computed only when the box is checked
	 * and the feature is bought, using the same radius in meters.
	 */
	protected void DistanzaGeoEnded() {
		if(cbEnCalcDistStradale.isChecked() && Main.inAppIsDistStrada){
			new AtDistanzaStradale(context, rifLat, rifLng, sbDistanza.getProgress()*1000).execute();
		}else{
			intentTeorica();
		}
	}

	protected void DistanzaStradaleEnded(boolean err) {
		// On success the list reads dr_tmp joined with Main.dbTable, nearest first, and also
		// passes the selection zoom; on error the user is told and Continue falls back to
		// intentTeorica.
		if(!err){
	        Intent listIntent = new Intent(context, AcListaCs.class);
			listIntent.putExtra("queryArgs", (String[]) null);
			listIntent.putExtra("query", "SELECT "+Main.dbTable+"._id,"+Main.dbTable+".nome, "+Main.dbTable+".comune, "+Main.dbTable+".tipo, "+Main.dbTable+".posizione, "+Main.dbTable+".caratteristiche,"+Main.dbTable+".p_piazzola, "+Main.dbTable+".p_adulto, "+Main.dbTable+".p_bambino, "+Main.dbTable+".via,"+Main.dbTable+".punteggio, dr_tmp.metri FROM dr_tmp JOIN "+Main.dbTable+" ON dr_tmp.id_cs="+Main.dbTable+"._id ORDER BY dr_tmp.metri");
			listIntent.putExtra("queryMappa", "SELECT "+Main.dbTable+"._id,"+Main.dbTable+".tipo,"+Main.dbTable+".lat_e6,"+Main.dbTable+".lng_e6,"+Main.dbTable+".apertura FROM dr_tmp JOIN "+Main.dbTable+" ON dr_tmp.id_cs="+Main.dbTable+"._id ORDER BY dr_tmp.metri");
			listIntent.putExtra("titolo", res.getString(R.string.tit_dist_strada));
			listIntent.putExtra("zoom", Utility.ZOOM_SELEZIONE);
			listIntent.putExtra("c_lat_e6",rifLat);
	        listIntent.putExtra("c_lng_e6", rifLng);
	        listIntent.putExtra("campo_distanza", true);
	        startActivity(listIntent);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.ERRORE));
			builder.setMessage(res.getString(R.string.err_distanza_stradale));  
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.but_continua, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					intentTeorica();
				}
			});
			
    		AlertDialog alert=builder.create();
			alert.show();
    	}	
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int progress,
			boolean arg2) {
		// Shows the raw progress as kilometers; the search multiplies the same value by 1000 to
		// get meters.
		tvDistanza.setText(progress+" Km");
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}


}
