/*
 * Converts density-independent pixels to whole screen pixels from the display metrics, rounding to
 * the nearest pixel.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker.util;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
