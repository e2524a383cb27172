package it.sysaza.infocamp;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyMarkerCluster   implements ClusterItem { 
	private final LatLng mPosition;
	protected final int id;		
	protected int profilePhoto;

    /**
     * Without a photo id, profilePhoto is -1.
     */
    public MyMarkerCluster(LatLng latLng, int markerId ) {
    	id = markerId;
        mPosition = latLng;
        profilePhoto = -1;
    }

    public MyMarkerCluster(LatLng latLng, int markerId, int photoId ) {
    	id = markerId;
    	profilePhoto = photoId;
        mPosition = latLng;
    }

    /**
     * Replaces the photo id; the position and id never change after construction.
     */
    protected void icon(int icon) {
    	profilePhoto = icon;
    }
    
	@Override
	public LatLng getPosition() {
		return mPosition;
	}
}
