/*
 * Holds the filter choices (tipologia, posizione, apertura, servizi) in static fields and shows
 * them as checkboxes, a spinner and a radio group. init copies the stored values into the widgets,
 * and the click handlers and the spinner listener write user changes straight back into those
 * fields. Because the fields are static, the state outlives the activity and is shared by every
 * instance. Static methods read the state out as raw values, as an SQL fragment (getQuery) or as
 * URL parameters (getQueryOnLine), and reset clears it. The action-bar clear item runs reset and
 * then init so the widgets redraw from the zeroed state.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

public class AcFiltri extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Bitmask of selected types: each type checkbox owns one bit, and 0 means no type filter.
	 */
	private static int filtroTipologia;
	/**
	 * Spinner index, not a bitmask: 0 means no position filter, and getPosizione turns indexes 1
	 * to 9 into a mask.
	 */
	private static int filtroPosizione;
	/**
	 * Whole value taken from the checked radio button's tag; 0 means any opening.
	 */
	private static int filtroApertura;
	/**
	 * Bitmask of required services, with one bit per service checkbox.
	 */
	private static int filtroServizi;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filtri);
		getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        init();
	}
	
	/**
	 * Pushes the stored state into every widget. Each checkbox is set explicitly to true or false,
	 * so running this again after reset also unticks boxes left checked on screen. It needs
	 * setContentView to have run first, because the findViewById lookups rely on the inflated
	 * layout.
	 */
	private void init() {
        // Tipologia
        if ((filtroTipologia & Utility.MASK_TIPO_CA) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_campeggio)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_campeggio)).setChecked(false);
        }
        if ((filtroTipologia & Utility.MASK_TIPO_AG) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_agriturismo)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_agriturismo)).setChecked(false);
        }
        if ((filtroTipologia & Utility.MASK_TIPO_AA) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_area_a)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_area_a)).setChecked(false);
        }
        if ((filtroTipologia & Utility.MASK_TIPO_CS) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_camper_service)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_camper_service)).setChecked(false);
        }
        if ((filtroTipologia & Utility.MASK_TIPO_PS) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_parcheggio)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_parcheggio)).setChecked(false);
        }
        if ((filtroTipologia & Utility.MASK_TIPO_CSP) != 0) {
        	((CheckBox)findViewById(R.id.cb_t_csp)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_t_csp)).setChecked(false);
        }
        
        // Posizione
        Spinner posizioneSpinner = (Spinner) findViewById(R.id.spinner_posizione);
        
        // filtroPosizione only ever holds 0 or a position the spinner itself reported, so it is a
        // valid index here.
        posizioneSpinner.setSelection(filtroPosizione);
        // From now on, spinner selections update filtroPosizione through onItemSelected.
        posizioneSpinner.setOnItemSelectedListener(this);

		// Apertura: 2 = tutto l'anno, 1 = stagionale
		if(filtroApertura == Utility.MASK_APERTURA_ANNUALE) {
			((RadioGroup)findViewById(R.id.rg_apertura)).check(R.id.rb_ap_annuale);
		}
		else if(filtroApertura == Utility.MASK_APERTURA_STAGIONALE) {
			((RadioGroup)findViewById(R.id.rg_apertura)).check(R.id.rb_ap_stagionale);
		}
		else { // per difetto qualsiasi stato
			((RadioGroup)findViewById(R.id.rg_apertura)).check(R.id.rb_ap_qualsiasi);
		}
        
        // Servizi e caratteristiche
        if ((filtroServizi & Utility.MASK_SERV_CS) != 0) {
        	((CheckBox)findViewById(R.id.cb_cs)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_cs)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_BAR) != 0) {
        	((CheckBox)findViewById(R.id.cb_bar)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_bar)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_RISTORANTE) != 0) {
        	((CheckBox)findViewById(R.id.cb_ristorazione)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_ristorazione)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_NAVETTA) != 0) {
        	((CheckBox)findViewById(R.id.cb_navetta)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_navetta)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_MEZZI_P) != 0) {
        	((CheckBox)findViewById(R.id.cb_mezzi_pubblici)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_mezzi_pubblici)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_WIFI) != 0) {
        	((CheckBox)findViewById(R.id.cb_wifi)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_wifi)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_DISABILI) != 0) {
        	((CheckBox)findViewById(R.id.cb_disabili)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_disabili)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_ANIMALI) != 0) {
        	((CheckBox)findViewById(R.id.cb_animali)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_animali)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_PISCINA) != 0) {
        	((CheckBox)findViewById(R.id.cb_piscina)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_piscina)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_GIOCHI) != 0) {
        	((CheckBox)findViewById(R.id.cb_area_giochi)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_area_giochi)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_SPIAGGIA_P) != 0) {
        	((CheckBox)findViewById(R.id.cb_spiaggia)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_spiaggia)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_CAMPI_SP) != 0) {
        	((CheckBox)findViewById(R.id.cb_campi_sportivi)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_campi_sportivi)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_ANIMAZIONE) != 0) {
        	((CheckBox)findViewById(R.id.cb_animazione)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_animazione)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_MARKET) != 0) {
        	((CheckBox)findViewById(R.id.cb_market)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_market)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_BICI) != 0) {
        	((CheckBox)findViewById(R.id.cb_noleggio_bici)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_noleggio_bici)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_BUNGALOW) != 0) {
        	((CheckBox)findViewById(R.id.cb_bungalow)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_bungalow)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_AREA_CAMPER) != 0) {
        	((CheckBox)findViewById(R.id.cb_camper)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_camper)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_LAVATRICE) != 0) {
        	((CheckBox)findViewById(R.id.cb_lavatrice)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_lavatrice)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_CC) != 0) {
        	((CheckBox)findViewById(R.id.cb_cc)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_cc)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_CAMPER_STOP) != 0) {
        	((CheckBox)findViewById(R.id.cb_camper_stop)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_camper_stop)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_ELETTRICITA) != 0) {
        	((CheckBox)findViewById(R.id.cb_elettricita)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_elettricita)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_WC) != 0) {
        	((CheckBox)findViewById(R.id.cb_wc)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_wc)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_DOCCE) != 0) {
        	((CheckBox)findViewById(R.id.cb_docce_calde)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_docce_calde)).setChecked(false);
        }
        if ((filtroServizi & Utility.MASK_SERV_PAGAMENTO) != 0) {
        	((CheckBox)findViewById(R.id.cb_pagamento)).setChecked(true);
        }
        else {
        	((CheckBox)findViewById(R.id.cb_pagamento)).setChecked(false);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears all four filters, so isActive returns false and both query builders return an empty
	 * string. Widgets are not touched; init must run to show the change.
	 */
	static protected void reset() {
		filtroTipologia = 0;
		filtroPosizione = 0;
		filtroApertura = 0;
		filtroServizi = 0;
	}

    /**
     * Clears only the type bits and keeps position, opening and services.
     */
    static protected void resetTipologia() {
    	filtroTipologia = 0;
    }

    /**
     * Replaces the type mask with a preset rather than ORing it, so any single types ticked before
     * are discarded.
     */
    static protected void setTipologiaCampeggi() {
        filtroTipologia = Utility.MASK_AREA_IDONEA_CAMPEGGIO;
    }
    
    static protected void setTipologiaCamper() {
        filtroTipologia = Utility.MASK_AREA_IDONEA_CAMPER;
    }
	
	static protected int getTipologia() {
		return filtroTipologia;
	}
	
	// Converte l'indice dello spinner nel bit di posizione
	static protected int getPosizione() {
		// Example: spinner index 3 returns MASK_POS_CITTA, while index 0 or any value above 9
		// returns 0, meaning no position.
		if(filtroPosizione == 1) {
			return Utility.MASK_POS_MONTAGNA;
		}
		else if(filtroPosizione == 2) {
			return Utility.MASK_POS_COLLINA;
		}
		else if(filtroPosizione == 3) {
			return Utility.MASK_POS_CITTA;
		}
		else if(filtroPosizione == 4) {
			return Utility.MASK_POS_CAMPAGNA;
		}
		else if(filtroPosizione == 5) {
			return Utility.MASK_POS_TERME;
		}
		else if(filtroPosizione == 6) {
			return Utility.MASK_POS_FIUME;
		}
		else if(filtroPosizione == 7) {
			return Utility.MASK_POS_LAGO;
		}
		else if(filtroPosizione == 8) {
			return Utility.MASK_POS_MARE;
		}
		else if(filtroPosizione == 9) {
			return Utility.MASK_POS_AUT;
		}
		else {
			return 0;
		}
	}
	
	static protected int getApertura() {
		return filtroApertura;
	}

	static protected int getServizi() {
		return filtroServizi;
	}
	
	/**
	 * Each clause begins with " AND", so the result can only be appended after an existing WHERE
	 * condition; with no active filter it returns "". A row matches the types if it has any
	 * selected bit, but it must have all selected services.
	 */
	static protected String getQuery() {
		String filtri = new String();

		if(filtroTipologia != 0) {
			// Example: tipologia 6 gives " AND (tipo & 6)>0", so a row with tipo 2 passes and a
			// row with tipo 1 fails.
			filtri += " AND (tipo & " + getTipologia() + ")>0";
		}
		
		// Tests the index rather than the mask; index 0 maps to 0 anyway.
		if(filtroPosizione != 0) {
			filtri += " AND posizione = " + getPosizione();
		}

		if(filtroApertura != 0) {
			filtri += " AND apertura = " + getApertura();
		}
		
		if(filtroServizi != 0) {
			// Example: servizi 5 gives " AND (caratteristiche & 5)=5". A row with caratteristiche
			// 7 passes, and a row with 4 fails because bit 1 is missing.
			filtri += " AND (caratteristiche & " + getServizi() + ")=" + getServizi();
		}
		
		return filtri;
	}

	/**
	 * Sends the same four filters as URL parameters ft, fp, fa and fc. Each is led by '&' so the
	 * string can follow an existing parameter, and position is sent as its mask, not the spinner
	 * index.
	 */
	static protected String getQueryOnLine() {
		String filtri = new String();

		if(filtroTipologia != 0) {
			filtri += "&ft=" + getTipologia();
		}
		
		if(filtroPosizione != 0) {
			filtri += "&fp=" + getPosizione();
		}

		if(filtroApertura != 0) {
			filtri += "&fa=" + getApertura();
		}
		
		if(filtroServizi != 0) {
			filtri += "&fc=" + getServizi();
		}
		
		return filtri;
	}
	
	static protected boolean isActive() {
		// True as soon as any of the four values is nonzero.
		return !(filtroTipologia == 0 && filtroPosizione == 0 && filtroApertura == 0 && filtroServizi == 0);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Handles only the position spinner and ignores other AdapterViews. It stores the raw
		// position, which getPosizione maps later.
		if(parent.getId()==R.id.spinner_posizione) {
			filtroPosizione = pos;
	    }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * The tag string, after dropping its first two characters, is parsed as hexadecimal to get the
	 * bit, e.g. a tag "0x08" yields 8. Checking ORs that bit in and unchecking clears it with AND
	 * NOT, so toggling a box twice restores the previous mask. The view must be a CheckBox whose
	 * tag is such a String.
	 */
	public void clickCheckBoxTipologia(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
	    
		if (checked) {
			filtroTipologia |= Integer.parseInt(((String) view.getTag()).substring(2), 16);
		}
	    else {
	    	filtroTipologia &= ~Integer.parseInt(((String) view.getTag()).substring(2), 16);
	    }
	}
	
	/**
	 * Same bit toggling as clickCheckBoxTipologia, but applied to filtroServizi.
	 */
	public void clickCheckBoxServizi(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
	    
		if (checked) {
			filtroServizi |= Integer.parseInt(((String) view.getTag()).substring(2), 16);
		}
	    else {
	    	filtroServizi &= ~Integer.parseInt(((String) view.getTag()).substring(2), 16);
	    }
	}
	
	public void clickRadioButtonApertura(View view) {
		// Reads the radio tag as a decimal integer and replaces the previous value. The button
		// meaning any opening needs a tag of 0 for isActive and the query builders to treat
		// apertura as off.
		filtroApertura = Integer.parseInt((String) ((RadioButton) view).getTag());
	}

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_activity_action, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home/up arrow behaves like back; the choices already live in the static fields, so
		// nothing else needs saving.
		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.action_cancella_filtri:
			// reset must come before init, so init reads the cleared fields and unticks every
			// widget.
			reset();
			init();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
    }
}
