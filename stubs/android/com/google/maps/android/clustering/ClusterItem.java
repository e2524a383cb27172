// Stand-in della utility di clustering dei marker (Maps Android Utils): elemento con una posizione.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
