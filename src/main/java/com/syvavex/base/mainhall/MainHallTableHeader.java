package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.OnComparatorChangedListener;

import java.util.Comparator;

/**
 * Header row of the main hall's table list. The game's subclass owns the columns and the sort
 * order they select; the hall sorts its tables with getComparator() when told of a change.
 */
public abstract class MainHallTableHeader extends LinearLayout {

    public MainHallTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract Comparator<BaseTable> getComparator();

    public abstract void addOnComparatorChangedListener(OnComparatorChangedListener listener);

    public abstract void removeOnComparatorChangedListener(OnComparatorChangedListener listener);

    /**
     * Brings the columns up to date, e.g. with the current Mode.
     */
    public abstract void refresh();
}
