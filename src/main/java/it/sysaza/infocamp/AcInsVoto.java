/*
 * Lets a user rate a structure whose id and title arrive as intent extras, using a rating bar held
 * at one star or more plus a free-text comment. The send action in the menu calls sendVoto, which
 * packs the stored e-mail, an MD5 of the stored password, the id, the whole-star rating and the
 * comment into form parameters and hands them to AtOnLine for ins_rating.php. postEndend shows an
 * outcome in a dialog that cannot be cancelled and leaves the screen only on success.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// Activity per inserire la valutazione di una struttura

public class AcInsVoto extends Activity{
 	/**
 	 * Structure id from the intent; 0 when the extra is missing.
 	 */
 	private long id;
 	private String titolo;
	/**
	 * Set to the activity in init and used as the owner of the result dialog built in postEndend.
	 */
	private Context context;
 	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			init();
		}

		private void init() {
			context = this;  // per poter esgeuire il messaggio all'uscita
			
			setContentView(R.layout.ins_voto);	
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
				
			Intent recint = getIntent();
			id= recint.getLongExtra("id",0);
			titolo= recint.getStringExtra("titolo");
			((TextView) findViewById(R.id.nome)).setText(titolo);
			// The soft keyboard stays hidden whenever the window gains focus, until the comment
			// field is touched.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
			
			RatingBar ratingBar = (RatingBar)findViewById(R.id.det_cs_ratingBar);
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// Any attempt to go below one star, clearing the bar included, snaps back to
					// 1, so a rating the user sets is never 0.
					if (rating < 1.0f) ratingBar.setRating(1.0f); // id non e' valutato non ha voto
				}
			});	
		}

		
	public void sendVoto(){
		// Si assume che lutente e' registrato e passa id della area-struttura il voto e la descrizione
		RatingBar ratingBar = (RatingBar)findViewById (R.id.det_cs_ratingBar);
		EditText commento = (EditText) findViewById (R.id.et_commento);
		System.out.println("VOTO ID="+id+" PUNTEGGIO="+(int)ratingBar.getRating()+" COOMMENTO="+commento.getText());
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("u",Main.sPref.getString(Main.res.getString(R.string.EMAIL_PREF_KEY),"")));
		// The password is read from shared preferences and sent only as the MD5 digest computed by
		// Utility.
		params.add(new BasicNameValuePair("pm",new Utility().MD5(Main.sPref.getString(Main.res.getString(R.string.PWD_PREF_KEY),""))));
		params.add(new BasicNameValuePair("id",""+id));
		// The float rating is cast to int, which truncates half stars: 3.5 is sent as 3.
		params.add(new BasicNameValuePair("v",""+(int)ratingBar.getRating()));
		params.add(new BasicNameValuePair("t",commento.getText().toString()));
		
		new AtOnLine(this,getClass().getSimpleName(),params).execute("ins_rating.php");	
	}
		
		
	/**
	 * Shows a post outcome from its result code: Utility.POST_OK gives the confirmation, any other
	 * code the account error message. Because the dialog cannot be cancelled the user must press
	 * continue; only on success does that button also leave the screen through onBackPressed.
	 */
	protected void postEndend(final int esito) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (esito==Utility.POST_OK){
			dialog.setTitle(R.string.VALUTAZIONE);
			dialog.setMessage(R.string.valutazione_ok);
		} else {
			dialog.setTitle(R.string.ERRORE);
			dialog.setMessage(R.string.account_err);
		}
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.but_continua,
			      new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			            if (esito==Utility.POST_OK) onBackPressed();
			            }
		});
	  
	  AlertDialog d = dialog.create();
	  d.show(); 
	  		
	}	

		
		
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    	   MenuInflater inflater = getMenuInflater();
	    	   inflater.inflate(R.menu.insvoto_activity_actions, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
				
			// The send action from insvoto_activity_actions posts the rating.
			case R.id.action_invia:
				sendVoto();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
			}
		}

}//class
