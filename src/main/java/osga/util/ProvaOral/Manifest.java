/*
 * Holds the Android permission names the app uses as string constants in a nested permission
 * class.
 */
package osga.util.ProvaOral;

/**
 * Manifest de la aplicacion.
 */

public final class Manifest
{

	public static final class permission {	
		public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
		public static final String INTERNET = "android.permission.INTERNET";
	}



}
