/*
 * Maps a rating to one of six ranks by counting how many ascending limits it reaches, then builds
 * a 16 dp oval badge filled with that rank's colour.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** The rank badge for a rating: a round badge whose colour tells the rank. */
public class UserHelper {

    private static final int[] RANK_LIMITS = {1200, 1400, 1600, 1800, 2000};
    private static final int[] RANK_COLORS = {
            Color.GRAY, Color.rgb(0x4C, 0xAF, 0x50), Color.rgb(0x21, 0x96, 0xF3),
            Color.rgb(0x9C, 0x27, 0xB0), Color.rgb(0xF4, 0x43, 0x36), Color.rgb(0xFF, 0xC1, 0x07)};

    public static Drawable getRatingDrawableByRatingPoint(Context context, int rating) {
        int rank = 0;
        // The rank is the number of limits met. For example, 1500 passes 1200 and 1400 but not
        // 1600, so it gets rank 2 and the third colour. Below 1200 stays at rank 0 (gray), and
        // 2000 or more stops at rank 5, the last colour.
        while (rank < RANK_LIMITS.length && rating >= RANK_LIMITS[rank]) {
            rank++;
        }
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(RANK_COLORS[rank]);
        int size = DIPConvertor.dptopx(16);
        badge.setSize(size, size);
        return badge;
    }
}
