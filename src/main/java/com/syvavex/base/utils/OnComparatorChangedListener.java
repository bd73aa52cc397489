package com.syvavex.base.utils;

/** Told when a list header switches to another sort order. */
public interface OnComparatorChangedListener {
    void onComparatorChanged();
}
