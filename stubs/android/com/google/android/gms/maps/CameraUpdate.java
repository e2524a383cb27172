// Stand-in del Google Maps SDK: spostamento della camera verso una CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	// posizione di arrivo della camera
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
