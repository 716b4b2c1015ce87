package fr.evtetra.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

/**
 * Static helpers for app, device and network details; the only state they keep is the UUID stored
 * in the default shared preferences.
 */
public class DVAppNDeviceInfos {
	
	//////////////////////////////////////////////////////////////////////////
	/////////////////////////////// Vars /////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	private static final String KEY_APP_UUID="keyAppUUID";
	
	/**
	 * Retourne un timestamp (en millisecondes) représentant 'maintenant'
	 * @return
	 */
	public static long getNowTimestamp(){
		return System.currentTimeMillis();
	}
	
	//////////////////////////////////////////////////////////////////////////
	/////////////////////////// App Infos ///////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Retourne le nom de l'application (libellé de l'application)
	 * @param context
	 *            Contexte nécessaire pour le package manger
	 * @return Le nom de l'application
	 */
	public static String getApplicationName(Context context) {
		PackageManager pm = context.getPackageManager();
		return (String) pm.getApplicationLabel(context.getApplicationInfo());
	}
	/**
	 * Retourne la version de l'application (versionCode)
	 * 
	 * @param context
	 *            Contexte nécessaire pour le package manager
	 * @return La versionCode de l'application (ou -1 si indétectable)
	 */
	public static int getApplicationVersionCode(Context context) {
		// -1 is returned only when the package lookup throws NameNotFoundException, so callers
		// must treat it as "unknown".
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Retourne la version de l'application (versionName)
	 * 
	 * @param context
	 *            Contexte nécessaire pour le package manager
	 * @return Le nom de version de l'application (ou "Unknown" si indétectable)
	 */
	public static String getApplicationVersionName(Context context) {
		// "Unknown" is kept only when the package lookup throws; otherwise whatever getPackageInfo
		// reports is returned.
		String versionName = "Unknown";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Compare la version en cours avec une chaine de type "m.m.m" (ex.
	 * "1.0.0.23"), en considérant que les versions sont parsables comme ça, au
	 * moins niveau nomenclature.
	 * 
	 * @param context
	 *            Contexte nécessaire pour récupérer la version de l'app en
	 *            cours.
	 * @param otherVersionString
	 *            La chaine qui décrit l'autre version
	 * @return zéro si les versions sont égales, 1 si la version courante est
	 *         supérieure, -1 si elle est inférieure.
	 */
	public static int compareAppVersionNameWith(Context context,
			String otherVersionString) {
		// Gestion des cas où une des versions est nulle
		if (otherVersionString == null) {
			// A null other version counts as lower, so the current version wins with 1.
			return 1;
		}
		String vName = DVAppNDeviceInfos.getApplicationVersionName(context);
		// Identical strings return 0 before any parsing, so the fragments are parsed only when the
		// strings differ.
		if (vName.equals(otherVersionString)) {
			return 0;
		}
		// Découpage en composantes
		String[] thisVersionFragments = vName.split("\\.");
		String[] otherVersionFragments = otherVersionString.split("\\.");
		// Comparaison niveau par niveau
		int commonLength = Math.min(thisVersionFragments.length,
				otherVersionFragments.length);
		int fragmentIndex = 0;
		for (fragmentIndex = 0; fragmentIndex < commonLength; ++fragmentIndex) {
			// Every fragment in the common prefix must parse as an int; "1.0b" throws
			// NumberFormatException, which is not caught here.
			int thisFragValue = Integer.parseInt(thisVersionFragments[fragmentIndex]);
			int otherFragValue = Integer.parseInt(otherVersionFragments[fragmentIndex]);
			if (thisFragValue > otherFragValue) {
				return 1;
			} else if (thisFragValue < otherFragValue) {
				return -1;
			}
		}
		// Equal common prefix: the string with more fragments wins. "1.2.0" against "1.2" gives 1,
		// "1.2" against "1.2.0" gives -1, and "1.02" against "1.2" gives 0.
		return Integer.compare(thisVersionFragments.length, otherVersionFragments.length);
	}

	//////////////////////////////////////////////////////////////////////////
	/////////////////////////// Device Infos ////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Détermine la version Android
	 * 
	 * @return La version de SDK Android
	 */
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Détermine le nom de release courant
	 * 
	 * @return Le nom humanisé en cours
	 */
	public static String getAndroidVersionName(){
		return Build.VERSION.RELEASE;
	}

	/**
	 * Détermine si l'appareil est susceptible de supporter un système de push
	 * 
	 * @return @c true si la version d'Android est >= 8.
	 */
	public static boolean isDevicePushCapable() {
		// Push capability is judged from the API level alone.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Détermine le modèle de la device
	 * 
	 * @return Le modèle de device
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Détermine le constructeur de la device
	 * 
	 * @return Le nom du constructeur / vendeur
	 */
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Détermine le nom de code de la device
	 * 
	 * @return Le nom de code de la device
	 */
	public static String getDeviceName() {
		return Build.DEVICE;
	}
	
	/**
	 * Retourne le nom de code de production
	 * @return
	 */
	public static String getDeviceProduct(){
		return Build.PRODUCT;
	}

	/**
	 * Retourne le nom du package courant
	 * @param context
	 *            Le context nécessaire pour accéder au package manager
	 * @return Le nom du package courant
	 */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Indique si l'appli est en contexte d'émulation
	 * 
	 * @return @c true si l'application est lancée sur l'émulateur
	 */
	public static boolean isDeviceAnEmulator() {
		// Only a product name exactly equal to "google_sdk" counts as an emulator.
		return "google_sdk".equals(Build.PRODUCT);
	}
	
	/**
	 * Retourne la résolution de l'appareil (en px), au format "hauteurxlargeur"
	 * @param context Le contexte pour accéder entre autre aux ressources.
	 * @return
	 */
	public static String getResolution(Context context) {
        // Height comes first, so a 1080-wide, 1920-high portrait screen gives "1920x1080". Both
        // values follow the current orientation, so rotating swaps them.
        String resoString = String.format("%dx%d",
        		DVDisplay.getScreenHeightBarIncluded(context),
        		DVDisplay.getScreenWidthBarIncluded(context));
        return resoString;
    }
	
	/**
	 * Permet d'obtenir un uuid pour l'app
	 * @param context
	 * @return
	 */
	public static synchronized String getUUID(Context context) {
		String uuid;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.contains(KEY_APP_UUID)) {
			uuid = sp.getString(KEY_APP_UUID, null);
		} else {
			uuid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the UUID is stored before it is returned.
			sp.edit().putString(KEY_APP_UUID, uuid).commit();
		}
		
		Log.i("UUID", uuid);
		
		return uuid;
	}

	//////////////////////////////////////////////////////////////////////////
	/////////////////////////// Network Infos ////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Retourne si on a un réseau joignable ou non.
	 * @return
	 */
	public static boolean isOnline(Context context){
		ConnectivityManager cm =
		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		try {
			// getActiveNetworkInfo returns null when no network is active; the resulting exception
			// is caught and false is returned.
			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
			
		}
	    return connected;
	}

}
