package com.zenberel.utils;

import android.content.res.Resources;

/** Converts between dp and pixels with the device's display density. */
public class DIPConvertor {

    public static int dptopx(int dp) {
        // E.g. density 2.75: 10 dp gives 27.5, rounded to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxtodp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
