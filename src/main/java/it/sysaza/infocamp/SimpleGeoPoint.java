package it.sysaza.infocamp;

/**
 * Punto geografico con latitudine e longitudine in microgradi (gradi * 1E6), e.g. 41900000 is 41.9
 * degrees.
 */
public class SimpleGeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public SimpleGeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
