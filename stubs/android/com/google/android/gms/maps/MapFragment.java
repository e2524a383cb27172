// Stand-in del Google Maps SDK: frammento che ospita la mappa; disegna solo un FrameLayout vuoto.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	// l'unica mappa di questo frammento
	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		// la risposta arriva dopo, sul thread principale
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
