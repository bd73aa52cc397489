/*
 * Tints the button's background black over its own colours whenever its drawable state changes.
 * Disabled buttons get the darker tint (alpha 0x8B), pressed buttons a lighter one (0x7B), and any
 * other state has no tint.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that darkens its background while pressed or disabled, like ImageButtonPlus does with
 * its image.
 */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context) {
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // mutate keeps the filter on this button's drawable only, not on other views that share
        // the same drawable resource.
        Drawable background = getBackground();
        if (background == null) {
            return;
        }
        // Disabled is checked first, so a disabled button that is also pressed gets the disabled
        // tint.
        if (!isEnabled()) {
            background.mutate().setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        } else if (isPressed()) {
            background.mutate().setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            background.mutate().clearColorFilter();
        }
        invalidate();
    }
}
