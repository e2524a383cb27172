/*
 * Binds one list row per cursor record. The superclass fills name, city and street, and bindView
 * adds the type and position label, the rating, a price estimate and, if enabled, the distance.
 */
package it.sysaza.infocamp;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Vector;

public class SimpleCursorAdapter_ListaCs extends SimpleCursorAdapter {

	private boolean distanzaEnabled;
	
	public SimpleCursorAdapter_ListaCs(Context context, Cursor c, boolean distanzaEnabled) {
		super(context, R.layout.listrow_lista_cs,c,  new String[] {"nome", "comune", "via"},
				new int[] { R.id.l_cs_nome, R.id.l_cs_citta, R.id.l_cs_via } );
		this.distanzaEnabled = distanzaEnabled;
	}

	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// Tipo e Posizione
		String tipoPos = new String();
		// Memorizzo il tipo struttura
		Vector<Integer> tipoStruttura = Utility.getTipoNameVect(cursor.getInt(cursor.getColumnIndex("tipo")));
		// Only the first resource id from the type vector is used, upper-cased.
		tipoPos+= context.getResources().getString(tipoStruttura.elementAt(0)).toUpperCase();
		tipoPos+= " - ";
		// Memorizzo la posizione
		int pos = cursor.getInt(cursor.getColumnIndex("posizione"));
		pos = Utility.getPosizioneName(pos);
		tipoPos+=context.getResources().getString(pos).toUpperCase();
		TextView vTipoPos = (TextView)view.findViewById(R.id.l_cs_tipo_pos);
		vTipoPos.setText(tipoPos);
		// Rating Bar
		float colonnaPunteggio =  cursor.getFloat(cursor.getColumnIndex("punteggio"));
		RatingBar rBar = (RatingBar)view.findViewById(R.id.l_cs_ratingBar);
		rBar.setRating(colonnaPunteggio);
		// Prezzo
		double p_adulto = cursor.getDouble(cursor.getColumnIndex("p_adulto"))*2;	// Ipotizzo due adulti
		double p_bambino = cursor.getDouble(cursor.getColumnIndex("p_bambino"));
		double p_piazzola = cursor.getDouble(cursor.getColumnIndex("p_piazzola"));
		// The estimate counts two adults, one child and the pitch; e.g. 8 per adult, 5 per child
		// and 10.5 per pitch give 31.5. It is shown with at most one decimal in the default
		// locale.
		double prezzoMin = p_piazzola+p_adulto+p_bambino;	// Prezzo minimo
		NumberFormat nf =  NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);	// Imposto una sola cifra decimale
		int caratteristiche = cursor.getInt(cursor.getColumnIndex("caratteristiche"));	// Leggo le caratteristiche
		// Without the paid-service bit the place is shown as free; with it, a zero total shows the
		// not-available text.
		if ((caratteristiche & Utility.MASK_SERV_PAGAMENTO)!=0) {	// Verifico se la struttura ha i prezzi
			if (prezzoMin!=0) ((TextView)view.findViewById(R.id.l_cs_prezzo)).setText(nf.format(prezzoMin)+"\u20ac");
			else ((TextView)view.findViewById(R.id.l_cs_prezzo)).setText(R.string.non_disp);
		} else ((TextView)view.findViewById(R.id.l_cs_prezzo)).setText(R.string.gratuita);	
		// Distanza
		TextView vDistanza = ((TextView)view.findViewById(R.id.l_cs_distanza));
		if (distanzaEnabled) {
			// The metri column is read only when distance is enabled. Its absolute value is shown
			// in whole km above 10000 through integer division, e.g. 12345 gives 12 Km, while
			// exactly 10000 stays 10000 mt.
			int distanza = cursor.getInt(cursor.getColumnIndex("metri"));
	        if(distanza<0) distanza *= -1;
			if (distanza>10000) vDistanza.setText((distanza/1000)+" Km");	// Km
	        else vDistanza.setText(distanza+" mt");									// metri
		} else vDistanza.setText("");
	}

}
