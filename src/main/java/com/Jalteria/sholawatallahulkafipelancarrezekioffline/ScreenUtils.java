/*
 * Reads the screen's size class and a fixed dimension, so the track grid can choose columns and
 * width for bigger screens.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size checks for the track grid.
 */
class ScreenUtils {
    /** True when the screen's size class is large or xlarge. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so comparing with LARGE using >= accepts
        // both large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width, in pixels, that content should take on a large screen. */
    static int getContentWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.content_width);
    }
}
