/*
 * Two static screen-size checks that read the context's resources.
 */
package com.ixvomex.dalexapps;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A screen whose shorter side is at least 600dp counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so a tablet counts as one in both
        // orientations.
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * Width of the screen in density-independent pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density, then truncated: 1080 px at density 2.625 gives 411.4, so 411.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
