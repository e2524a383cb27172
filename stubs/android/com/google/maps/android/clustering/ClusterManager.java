// Stand-in della utility di clustering dei marker (Maps Android Utils): raggruppa gli elementi
// con una griglia semplice che si restringe con lo zoom e li fa disegnare dal renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
		void onClusterInfoWindowClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
		void onClusterItemInfoWindowClick(T item);
	}

	// lato di una cella della griglia, in pixel
	private static final double CELLA_PX = 100;

	// elementi aggiunti (anche da thread in background): accesso solo sincronizzato su items
	private final List<T> items = new ArrayList<>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterItemClickListener<T> onClusterItemClickListener;
	// zoom dell'ultima posizione della camera
	private float zoom;

	public ClusterManager(Context context, GoogleMap map) {
		renderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		onClusterItemClickListener = listener;
	}

	public void addItem(T item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public void cluster() {
		List<T> copia;
		synchronized (items) {
			copia = new ArrayList<>(items);
		}
		// 256 * 2^zoom pixel per 360 gradi: una cella di 100 pixel in gradi
		double cella = CELLA_PX * 360 / (256 * Math.pow(2, zoom));
		Map<String, List<T>> celle = new LinkedHashMap<>();
		for (T item : copia) {
			LatLng p = item.getPosition();
			String chiave = (long) Math.floor(p.latitude / cella) + "," + (long) Math.floor(p.longitude / cella);
			List<T> gruppo = celle.get(chiave);
			if (gruppo == null) {
				gruppo = new ArrayList<>();
				celle.put(chiave, gruppo);
			}
			gruppo.add(item);
		}
		Set<Cluster<T>> clusters = new LinkedHashSet<>();
		for (List<T> gruppo : celle.values())
			clusters.add(new Gruppo<T>(gruppo));
		renderer.onClustersChanged(clusters);
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		zoom = position.zoom;
		cluster();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		T item = renderer.getClusterItem(marker);
		if (item == null || onClusterItemClickListener == null)
			return false;
		return onClusterItemClickListener.onClusterItemClick(item);
	}

	// gruppo di elementi della stessa cella; la posizione è la media delle loro posizioni
	private static final class Gruppo<T extends ClusterItem> implements Cluster<T> {
		private final List<T> elementi;
		private final LatLng posizione;

		Gruppo(List<T> elementi) {
			this.elementi = elementi;
			double lat = 0, lng = 0;
			for (T item : elementi) {
				lat += item.getPosition().latitude;
				lng += item.getPosition().longitude;
			}
			posizione = new LatLng(lat / elementi.size(), lng / elementi.size());
		}

		@Override
		public LatLng getPosition() {
			return posizione;
		}

		@Override
		public Collection<T> getItems() {
			return elementi;
		}

		@Override
		public int getSize() {
			return elementi.size();
		}
	}
}
