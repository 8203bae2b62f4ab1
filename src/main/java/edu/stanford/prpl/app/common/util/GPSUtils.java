package edu.stanford.prpl.app.common.util;

public class GPSUtils {
	/**
	 * Earth's equatorial radius in kilometres, so the four-argument overload returns kilometres.
	 */
	public static final double R = 6378.1;  
	public static double distanceBetween(double lt1, double ln1, double lt2, double ln2) {
		return distanceBetween(lt1, ln1, lt2, ln2, R);
	}
	/**
	 * Haversine great-circle distance; inputs are in degrees and the result is in the unit of the
	 * R passed in.
	 */
	public static double distanceBetween(double lt1, double ln1, double lt2, double ln2, double R) {

		double a, c, dLt, dLn;

		// convert both points to radians
		lt1 = Math.toRadians(lt1);
		ln1 = Math.toRadians(ln1);

		lt2 = Math.toRadians(lt2);
		ln2 = Math.toRadians(ln2);


		// dLt = (lt2 - lt1), dLn = (ln2 - ln1)
		dLt = lt2 - lt1;
		dLn = ln2 - ln1;

		// a = sin(Delta_Lat/2)^2 + cosLat1*cosLat2*sin(Delta_Lon/2)^2
		a = Math.sin(dLt / 2) *  Math.sin(dLt / 2) +
				   Math.sin(dLn / 2) * Math.sin(dLn / 2) * Math.cos(lt1) * Math.cos(lt2);

		// c = 2 * atan2( sqrt(a), sqrt(1-a) )
		c = 2 * Math.atan2( Math.sqrt(a), Math.sqrt(1-a) );

		// d = R * c
		return R * c;
	}
	
}
