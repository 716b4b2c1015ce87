package fr.evtetra.android.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Set de méthodes utiles pour s'informer sur l'affichage utilisé et mettre à l'échelle
 *
 */
public class DVDisplay {
	/**
	 * Filled by the first successful getRealScreenSize call and never reset, so later calls return
	 * that first size even after rotation. A null from the pre-17 path is not kept, so the next
	 * call tries again.
	 */
	private static Point realSize = null;
	
	/**
	 * Permet d'obtenir la hauteur de l'écran (sans connaitre le remplissage de la status bar)
	 * @param activity
	 * @return
	 */
	public static Integer getScreenHeight(Activity activity){
		// Returns null instead of throwing if the window or display lookup fails.
		Integer height = null;		
		try {
			height = activity.getWindowManager().getDefaultDisplay().getHeight();
		} catch (Exception e) {
			
		}
		return height;
	}
	/**
	 * Permet d'obtenir la hauteur de l'écran (avec le remplissage de la status bar)
	 * @param context
	 * @return
	 */
	public static Integer getScreenHeightBarIncluded(Context context){
		// Reads the resources' display metrics, so any Context works and no Activity is needed.
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Permet d'obtenir la largeur de l'écran
	 * @param activity
	 * @return
	 */
	public static Integer getScreenWidth(Activity activity){
		Integer width = null;		
		try {
			width = activity.getWindowManager().getDefaultDisplay().getWidth();
		} catch (Exception e) {

		}
		return width;
	}
	/**
	 * Permet d'obtenir la largeur / hauteur de l'ecran (de l'api 13 uniquement. Si inferieur a 13, utilisez DVDisplay.getScreenWidth() et DVDisplay.getScreenHeight())
	 * @param activity
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
	public static Point getScreenSize(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);		
		return size;
	}
	
	/**
	 * Permet d'obtenir la taille réelle de l'écran de l'android.
	 * @param activity
	 * @return
	 */
	public static Point getRealScreenSize(Activity activity){
		if(realSize!=null) return realSize;
		// API 17 and above use getRealSize; older versions fall back to the reflective lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			realSize = getRealScreenSizePostAPI17(activity);
		}else{
			realSize = getRealScreenSizePreAPI17(activity);
		}
		return realSize;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) 
	private static Point getRealScreenSizePostAPI17(Activity activity){
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}
	private static Point getRealScreenSizePreAPI17(Activity activity){
		Point point = null;
		try {
		    //includes window decorations (statusbar bar/menu bar)
		    Display display = activity.getWindowManager().getDefaultDisplay();
		    // The raw size methods are looked up by name at run time; any failure leaves point
		    // null, and null is returned.
		    Method mGetRawW = Display.class.getMethod("getRawWidth");
		    Method mGetRawH = Display.class.getMethod("getRawHeight");

		    Integer realWidth = (Integer) mGetRawW.invoke(display);
		    Integer realHeight = (Integer) mGetRawH.invoke(display);
		    point = new Point(realWidth, realHeight);
		} catch (Exception e) {

		}
		return point;		
	}
	
	/**
	 * Permet d'obtenir la largeur de l'écran (avec le remplissage de la status bar)
	 * @param context
	 * @return
	 */
	public static Integer getScreenWidthBarIncluded(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Convertit un nombre en dp en un nombre en px en fonction de la density de l'api
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dpToPixels(Context context, float dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 7dp at density 1.5 is 10.5 +
		// 0.5, which gives 11 instead of 10.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Convertit un nombre en pixel en dp
	 * @param context
	 * @param px
	 * @return
	 */
	public static int pixelToDp(Context context, int px){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Truncates with no rounding, so it is not the exact inverse of dpToPixels: 11px at
		// density 1.5 gives 7.33, which becomes 7.
		return (int) (px / scale);
	}
	
	/**
	 * Set la window en plein ecran sans la barre en haut
	 * @param window
	 */
	public static void setFullscreenWindow(Window window){
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
    /**
     * Discover and return the screen dpi. This return the xdpi
     * @param context
     * @return the dpi
     */
    public static float getDpi(Context context){
    	// Horizontal physical dpi only; ydpi may differ.
    	return context.getResources().getDisplayMetrics().xdpi;
    }
    
    /**
     * Return the size category of the current screen (one of Configuration.SCREEN_LAYOUT_SIZE_SMALL, Configuration.SCREEN_LAYOUT_SIZE_NORMAL,Configuration.SCREEN_LAYOUT_SIZE_LARGE, Configuration.SCREEN_LAYOUT_SIZE_XLARGE)
     * @param context
     * @return
     */
    public static int getScreenSizeCategory(Context context){
        // The mask keeps only the size bits of screenLayout and drops the other layout flags.
        return (Configuration.SCREENLAYOUT_SIZE_MASK & context.getResources().getConfiguration().screenLayout);
    }
    
    /**
     * Return the density category of the current screen (use dpi) ( one of DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH
     * @param activity
     * @return
     */
    public static int getScreenDensityCategory(Activity activity){        
    	DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// This is the raw dpi value, for example 240, to be compared with the
    	// DisplayMetrics.DENSITY_ constants.
    	return metrics.densityDpi;
    }
}
