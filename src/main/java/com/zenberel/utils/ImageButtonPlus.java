/*
 * Tints a button's current image with a colour filter that depends on its state. The states are
 * checked in the order disabled, pressed, focused, normal. Each image setter keeps a mutated
 * reference to the new drawable, so the filter does not spread to other users of the same
 * resource. previousState stops the same filter from being applied again on every drawable-state
 * change.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Кастомный класс, который умеет:
 * 1) Автоматически подсвечивать кнопку в зависимости от состояния (нажата, в фокусе, неактивна)
 * 2) Не затрагивать исходной картинки при новой установке
 */
public class ImageButtonPlus extends ImageButton {
    protected enum State {
        UNDEFINED,
        NORMAL,
        DISABLED,
        FOCUSED,
        PRESSED
    }
    
    /**
     * This starts at NORMAL, so an image that is enabled and idle gets no filter call at first.
     */
    protected State previousState = State.NORMAL;
    /**
     * Every state change tints this drawable, so one of the setters must run before the first
     * state change.
     */
    protected Drawable originalImage;
    
    public ImageButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
        
    public ImageButtonPlus(Context context) {
        super(context);
    }
        
    public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The first matching state wins: a disabled button stays disabled even while it is pressed or
     * focused.
     */
    @Override
    protected void drawableStateChanged() {
        if(!isEnabled()) {
            if(previousState != State.DISABLED)
                changeToDisabledState();
        }
        else if(isPressed()) {
            if(previousState != State.PRESSED)
                changeToPressedState();
        }
        else if(isFocused()) {
            if(previousState != State.FOCUSED)
                changeToFocusedState();
        }
        else {
            if(previousState != State.NORMAL)
                changeToNormalState();
        }
        super.drawableStateChanged();
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        originalImage = getDrawable();
        // mutate gives this drawable its own state, so its colour filter leaves other drawables
        // from the same source unchanged.
        originalImage.mutate();
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        originalImage = drawable;
        originalImage.mutate();
    }
    
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        originalImage = getDrawable();
        originalImage.mutate();
    }

    protected void changeToNormalState() {
        // A null filter removes the tint, so the image is drawn as it was set.
        originalImage.setColorFilter(null);
        previousState = State.NORMAL;
        invalidate();
    }

    protected void changeToFocusedState() {
        // SRC_ATOP draws the colour only over the image's opaque pixels, so transparent areas stay
        // clear. The same applies to the pressed and disabled states.
        originalImage.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.FOCUSED;
        invalidate();
    }

    protected void changeToPressedState() {
        originalImage.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.PRESSED;
        invalidate();
    }

    protected void changeToDisabledState() {
        originalImage.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.DISABLED;
        invalidate();
    }
}
