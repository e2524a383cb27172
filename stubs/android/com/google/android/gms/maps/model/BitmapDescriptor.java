// Stand-in del Google Maps SDK: icona di un marker, da risorsa o pin colorato; non contiene immagini.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	// id della risorsa drawable (0 se l'icona è un pin colorato)
	private final int resourceId;
	// tinta del pin (usata solo se resourceId è 0)
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
