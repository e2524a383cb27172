// Stand-in di Google Mobile Ads: annuncio interstitial che non mostra nessun annuncio;
// tiene solo lo stato "caricato" e conta le volte in cui show() è chiamato.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private boolean loaded;
	// quante volte è stato chiamato show()
	private int shows;

	public InterstitialAd(Context context) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	// non mostra nulla
	public void show() {
		shows++;
	}
}
