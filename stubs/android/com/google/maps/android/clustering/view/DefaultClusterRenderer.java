// Stand-in della utility di clustering dei marker (Maps Android Utils): disegna sulla mappa
// i cluster calcolati da ClusterManager, come marker di cluster o come marker dei singoli elementi.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
	// numero minimo di elementi per disegnare un cluster
	private static final int MIN_CLUSTER = 4;

	private final GoogleMap map;
	// marker dell'ultimo disegno
	private final List<Marker> markers = new ArrayList<>();
	// elemento di ciascun marker di elemento
	private final Map<Marker, T> markerItems = new HashMap<>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() >= MIN_CLUSTER;
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
		// pin predefinito (tinta 0, rosso) e numero di elementi come titolo
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0f));
		markerOptions.title(String.valueOf(cluster.getSize()));
	}

	// chiamato da ClusterManager: toglie il disegno precedente e disegna i nuovi cluster
	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker marker : markers)
			marker.remove();
		markers.clear();
		markerItems.clear();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				markers.add(map.addMarker(options));
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					Marker marker = map.addMarker(options);
					markers.add(marker);
					markerItems.put(marker, item);
				}
			}
		}
	}

	// elemento disegnato con questo marker, o null
	public T getClusterItem(Marker marker) {
		return markerItems.get(marker);
	}
}
