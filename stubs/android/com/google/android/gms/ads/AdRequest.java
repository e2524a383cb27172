// Stand-in di Google Mobile Ads: richiesta di annuncio, senza contenuto (nessun annuncio viene mostrato).
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
