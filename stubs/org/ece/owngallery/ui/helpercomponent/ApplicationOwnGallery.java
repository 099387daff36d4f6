// Small replacement for ApplicationOwnGallery of an outside gallery library (org.ece.owngallery,
// not served on Maven Central). The app only reads the screen size and converts dp to pixels,
// statically, so this is a plain holder of the display metrics rather than an Application.
package org.ece.owngallery.ui.helpercomponent;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ApplicationOwnGallery {

    /**
     * Read once at class load, so displaySize does not follow rotation.
     */
    private static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    /** Screen width (x) and height (y) in pixels. */
    public static Point displaySize = new Point(metrics.widthPixels, metrics.heightPixels);

    public static int dpToPx(float dp) {
        return (int) Math.ceil(dp * metrics.density);
    }
}
