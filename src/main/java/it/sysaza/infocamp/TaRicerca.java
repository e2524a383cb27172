/*
 * Builds a tabbed search screen for the country passed in the nazione extra, with each tab hosting
 * its own activity that receives the same extra. Tabs are city, name, map and GPS, plus route only
 * when Utility.DEBUG is set. The action bar's home button acts as back.
 */
package it.sysaza.infocamp;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

public class TaRicerca extends TabActivity {
	private Resources res;
	
	/** Creates the tab interface */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        res = getResources();
        setContentView(R.layout.ricerca);
        
        // Home-as-up is enabled so the icon triggers the home item handled in
        // onOptionsItemSelected.
        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        Intent thisIntent = getIntent();
       
        String nazione = thisIntent.getStringExtra("nazione");
        TextView titolo = (TextView)findViewById(R.id.cerca_titolo);
        // A missing nazione extra gives null, which string concatenation appends as the text null.
        titolo.append(" "+nazione);
        
        // ricerca per Città
    	Intent tabCitta = new Intent(this, CercaCitta.class);
    	tabCitta.putExtra("nazione", nazione);

    	// ricerca per mappa
    	Intent tabMappa = new Intent(this, CercaMappa.class);
    	tabMappa.putExtra("nazione", nazione);
    	
    	// ricerca per GPS
    	Intent tabGps = new Intent(this, AcCercaGps.class);
    	tabGps.putExtra("nazione", nazione);
    	
    	// ricerca per Strutture
    	Intent tabStrutture = new Intent(this, CercaStruttura.class);
    	tabStrutture.putExtra("nazione", nazione);
    	
    	// ricerca per Percorso
    	Intent tabPercorso = new Intent(this, CercaPercorso.class);
    	// This intent is built in every case but is added as a tab only when Utility.DEBUG is
    	// true.
    	tabPercorso.putExtra("nazione", nazione);

    	// Tab
    	TabHost tabHost = getTabHost();
    	// Tab order follows the addTab calls, not the order the intents are built, so index 0
    	// below is the city tab.
    	tabHost.addTab(tabHost.newTabSpec("tab_citta").
    			setIndicator(res.getString(R.string.CITTA),res.getDrawable(android.R.drawable.ic_menu_sort_alphabetically)).setContent(tabCitta));

    	tabHost.addTab(tabHost.newTabSpec("tab_strutture").
    			setIndicator(res.getString(R.string.NOME),res.getDrawable(android.R.drawable.ic_menu_agenda)).setContent(tabStrutture));
    	
    	tabHost.addTab(tabHost.newTabSpec("tab_mappa").
    			setIndicator(res.getString(R.string.MAPPA),res.getDrawable(android.R.drawable.ic_menu_mapmode)).setContent(tabMappa));
    	
    	tabHost.addTab(tabHost.newTabSpec("tab_gps").
    			setIndicator(res.getString(R.string.GPS),res.getDrawable(android.R.drawable.ic_menu_mylocation)).setContent(tabGps));
    	
    	if (Utility.DEBUG)
    		tabHost.addTab(tabHost.newTabSpec("tab_percorso").
    					setIndicator(res.getString(R.string.PERCORSO),res.getDrawable(android.R.drawable.ic_menu_directions)).setContent(tabPercorso));

    	tabHost.setCurrentTab(0);
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Handled as a plain back press, so this screen's own back behaviour applies rather than a
        // fixed parent activity.
        case android.R.id.home:
        	onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
}
