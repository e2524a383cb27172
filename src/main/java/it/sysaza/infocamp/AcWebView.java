/*
 * Displays a page from a fixed web address inside a WebView, with the page path read from the
 * "webPage" intent extra and, when a non-empty "postData" extra is present, sent as a POST request
 * instead of a plain load. A private WebViewClient keeps every link inside this view, and the Back
 * key walks the view's history before closing the activity.
 */
package it.sysaza.infocamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

public class AcWebView extends Activity {
    
	private WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
    	getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent myIntent = getIntent();
		final String webPage = myIntent.getStringExtra("webPage");
		final String postData = myIntent.getStringExtra("postData");
		
		webView = (WebView)findViewById(R.id.my_wv);
		webView.setWebViewClient(new FotoWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);										// abilita il java script
		String webURL = "https://www.campsite-data.example/data/app/"+webPage;		// indirizzo pagina web da visualizzare
		if (postData!=null && postData.length()!=0){								// se sono presenti dati da inviare vengono inviati attraverso il metodo "post"
			webView.postUrl(webURL, EncodingUtils.getBytes(postData, "BASE64"));	
		}else{
			webView.loadUrl(webURL);
		}
    }
           
    
	/* INIZIO gestione pulsanti sull'Action Bar */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    	// Home calls onBackPressed directly, so it closes the screen without stepping back through
    	// the web history or clearing the cache.
    	case android.R.id.home:						// Responds to "Home"
	        onBackPressed();
	        return true;
		default:
			return super.onOptionsItemSelected(item);
	    }
	}
	/* FINE gestione dei pulsanti sull'Action Bar */
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it steps back through earlier pages first, and only on the first
		// page does it clear the cache and finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				webView.clearCache(true);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    private class FotoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps clicked links inside this WebView
            // rather than handing them to an external browser.
            view.loadUrl(url);
            return true;
        }
    }
    
}
