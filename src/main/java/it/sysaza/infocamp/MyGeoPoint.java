/*
 * Converts a point given as integer coordinates scaled by a million into decimal degrees. It also
 * splits each coordinate into degrees, minutes and seconds with a hemisphere letter. All values
 * are computed once in the constructor, and the getters only format the stored values.
 */
package it.sysaza.infocamp;

import java.text.DecimalFormat;

public class MyGeoPoint  {
	
	private double lat;
	private double lng;
	private int latG;
	private int lngG;
	private double latMG;
	private double lngMG;
	private int latM;
	private int lngM;
	private int latS;
	private int lngS;
	private char latNS;
	private char lngEW;
	private DecimalFormat df2i = new DecimalFormat("00");
	private DecimalFormat dfDd = new DecimalFormat("00.000000");
	private DecimalFormat dfGpsD = new DecimalFormat("00.0000");

	
	/**
	 * Components are taken from the signed value by truncation, then made positive in the south or
	 * west case; e.g. latitude -45.5 gives latG -45, latMG -30.0, latM -30 and latS 0, which
	 * become S 45°30'00".
	 */
	public MyGeoPoint(SimpleGeoPoint geoPoint) { 
		lat = geoPoint.getLatitudeE6()/1E6;
		lng = geoPoint.getLongitudeE6()/1E6;
		latG = (int)(lat);
		lngG = (int)(lng);
		latMG = (lat - latG)*60;
		lngMG = (lng - lngG)*60;
		latM = (int)(latMG);
		lngM = (int)(lngMG);
		latS = (int)((latMG - latM)*60);
		lngS = (int)((lngMG - lngM)*60);
		if (lat<0) {
			latG *= -1;
			latMG *= -1;
			latM *= -1;
			latS *= -1;
			latNS='S';
		} else
			latNS='N';
		if (lng<0) {
			lngG *= -1;
			lngMG *= -1;
			lngM *= -1;
			lngS *= -1;
			lngEW='W';
		}
	 else
		 lngEW='E';
	}
	
	protected String getLatDecDeg() {
		return ""+dfDd.format(lat);
	}
	protected String getLngDecDeg() {
		return ""+dfDd.format(lng);
	}
	protected String getLatDegMinSec() {
		return latNS+" "+df2i.format(latG)+"°"+df2i.format(latM)+"'"+df2i.format(latS)+"\"";
	}
	protected String getLngDegMinSec() {
		return lngEW+" "+df2i.format(lngG)+"°"+df2i.format(lngM)+"'"+df2i.format(lngS)+"\"";
	}
	protected String getLatDegMil() {
		return latNS+" "+df2i.format(latG)+"°"+dfGpsD.format(latMG)+"'";
	}
	protected String getLngDegMil() {
		return lngEW+" "+df2i.format(lngG)+"°"+dfGpsD.format(lngMG)+"'";
	}
}
