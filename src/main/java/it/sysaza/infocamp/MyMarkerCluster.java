package it.sysaza.infocamp;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyMarkerCluster   implements ClusterItem { 
	private final LatLng mPosition;
	protected final int id;		
	protected int icona;

    /**
     * Without an icon id, icona is -1.
     */
    public MyMarkerCluster(LatLng latLng, int markerId ) {
    	id = markerId;
        mPosition = latLng;
        icona = -1;
    }

    public MyMarkerCluster(LatLng latLng, int markerId, int iconaId ) {
    	id = markerId;
    	icona = iconaId;
        mPosition = latLng;
    }

    /**
     * Replaces the icon id; the position and id never change after construction.
     */
    protected void icon(int icon) {
    	icona = icon;
    }
    
	@Override
	public LatLng getPosition() {
		return mPosition;
	}
}
