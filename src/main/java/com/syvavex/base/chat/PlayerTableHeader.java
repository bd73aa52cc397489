/*
 * Header for a sortable players list. Each column view carries its comparator as a tag, and one
 * click listener picks the comparator, flips direction on a repeat tap, resorts an ArrayAdapter
 * and notifies listeners. getHeader returns the active comparator to the list. Both plain and
 * reversed orders keep the null "everyone" entry first.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.syvavex.base.utils.SortedTable;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Column header of a players list. Tapping a column sorts by it; tapping it again reverses the
 * order. The "everyone" row (null) always stays first.
 */
public class PlayerTableHeader extends LinearLayout implements SortedTable.ISortedTable<Player> {

    private Comparator<Player> comparator;
    /**
     * The column tapped last; a tap on the same column flips reverse.
     */
    private Comparator<Player> lastColumnComparator;
    private boolean reverse;
    private Adapter adapter;
    private final List<OnComparatorChangedListener> listeners = new CopyOnWriteArrayList<>();

    private final Comparator<Player> nameComparator = new NullFirstComparator() {
        @Override
        int compareNonNull(Player p1, Player p2) {
            return p1.getName().compareToIgnoreCase(p2.getName());
        }
    };

    private final Comparator<Player> ratingComparator = new NullFirstComparator() {
        @Override
        int compareNonNull(Player p1, Player p2) {
            // Higher rating first: 1500 against 1200 gives -300, so 1500 sorts ahead.
            return p2.getRating() - p1.getRating();
        }
    };

    private final Comparator<Player> statusComparator = new NullFirstComparator() {
        @Override
        int compareNonNull(Player p1, Player p2) {
            return p1.getStatus().compareTo(p2.getStatus());
        }
    };

    private final OnClickListener headerListener = new OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            Comparator<Player> column = (Comparator<Player>) v.getTag();
            // Because the constructor already marks name as last, the first tap on name sorts it
            // reversed. Tapping rating gives ascending order by its comparator, tapping it again
            // reversed, a third time plain again.
            reverse = column == lastColumnComparator && !reverse;
            lastColumnComparator = column;
            comparator = reverse ? new NullFirstReverse(column) : column;
            // Other adapters are not sorted here; they depend on the listeners reading getHeader.
            if (adapter instanceof ArrayAdapter) {
                ((ArrayAdapter<Player>) adapter).sort(comparator);
            }
            for (OnComparatorChangedListener l : listeners) {
                l.onComparatorChanged();
            }
        }
    };

    public PlayerTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lists start sorted by name until a column is tapped.
        comparator = nameComparator;
        lastColumnComparator = nameComparator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bind(R.id.name_header, nameComparator);
        bind(R.id.rating_header, ratingComparator);
        bind(R.id.status_header, statusComparator);
    }

    private void bind(int id, Comparator<Player> columnComparator) {
        View column = findViewById(id);
        // Layouts without a given column just skip it.
        if (column != null) {
            column.setTag(columnComparator);
            column.setOnClickListener(headerListener);
        }
    }

    @Override
    public void setAdapter(Adapter a) {
        adapter = a;
    }

    @Override
    public Comparator<Player> getHeader() {
        return comparator;
    }

    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }

    private abstract static class NullFirstComparator implements Comparator<Player> {
        @Override
        public int compare(Player p1, Player p2) {
            if (p1 == null || p2 == null) {
                // Null counts as smallest, so the "everyone" row leads.
                return p1 == p2 ? 0 : (p1 == null ? -1 : 1);
            }
            return compareNonNull(p1, p2);
        }

        abstract int compareNonNull(Player p1, Player p2);
    }

    private static class NullFirstReverse extends ReverseComparator<Player> {
        NullFirstReverse(Comparator<Player> base) {
            super(base);
        }

        @Override
        public int compare(Player p1, Player p2) {
            // Nulls are settled before the base comparison runs, so reversing never moves the
            // "everyone" row from the top.
            if (p1 == null || p2 == null) {
                return p1 == p2 ? 0 : (p1 == null ? -1 : 1);
            }
            return super.compare(p1, p2);
        }
    }
}
