// Stand-in della fatturazione in-app di Google Play: nessun pagamento, ogni acquisto risponde
// "non pagato".
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class InAppBilling {
	// prodotti posseduti: resta vuoto; solo il codice di test vi aggiunge prodotti, per reflection
	private static final Set<String> owned = new HashSet<>();

	private InAppBilling() {
	}

	public static boolean isPurchased(String sku) {
		return owned.contains(sku);
	}

	// nessun catalogo: ogni prodotto ha lo stesso prezzo
	public static String getPrice(String sku) {
		return "4,99 €";
	}

	// non incassa nulla: risponde se il prodotto è già posseduto (false salvo aggiunte dei test)
	public static boolean purchase(Activity activity, String sku) {
		return isPurchased(sku);
	}
}
