/*
 * Holds one KML style's colors, stroke width and fill flag, and loads its icon from a URL through
 * UrlImageViewHelper with a three-day cache. When the bitmap arrives it is scaled for the screen
 * and the listener is notified.
 */
package com.pelrevex.battle.kml;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;

public class Style {

    public interface StyleLoaderListener {
        void onIconLoaded(Style style);
    }

    /**
     * Stays null until the download callback stores the bitmap.
     */
    public Bitmap icon;
    int strockColor = 0;
    float strockWidth = 0;
    int fillColor = 0;
    boolean fill = true;
    public StyleLoaderListener listener;

    public void setIcon(String icon) {
        UrlImageViewHelper.loadUrlDrawable(BApplication.sharedApplication, icon, UrlImageViewHelper.CACHE_DURATION_THREE_DAYS, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedDrawable, String url, boolean loadedFromCache) {
                DisplayMetrics metric = BApplication.sharedApplication.getResources().getDisplayMetrics();
                // The cast applies to scaledDensity before the multiply, so the scale factor is
                // truncated: 2.75 gives a factor of 2 and a 32 px icon becomes 64 px, while 1.5
                // gives a same-size copy.
                if (metric.scaledDensity > 1.0f) {
                    Style.this.icon = Bitmap.createScaledBitmap(loadedDrawable, (int) metric.scaledDensity * loadedDrawable.getWidth(), (int) metric.scaledDensity * loadedDrawable.getHeight(), false);
                } else {
                    Style.this.icon = loadedDrawable;
                }
                // The listener must be assigned before the load completes; the SAX handler assigns
                // it right after creating the Style.
                listener.onIconLoaded(Style.this);
            }
        });
    }


}
