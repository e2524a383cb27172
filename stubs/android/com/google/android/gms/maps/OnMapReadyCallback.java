// Stand-in del Google Maps SDK: callback con cui MapFragment consegna la mappa pronta.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
