package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The move clock line of a game screen (R.id.clock).
 */
public class ClockView extends TextView {

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
