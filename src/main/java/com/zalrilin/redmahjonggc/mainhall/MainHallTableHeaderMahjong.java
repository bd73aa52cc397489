/*
 * Header row for the table list that sets the sort order from column taps and notifies registered
 * listeners when it changes. onFinishInflate stores each column's comparator as that header's tag.
 * One shared click listener reads the tag, toggles the direction, and wraps the comparator in
 * ReverseComparator while reverse is true. Each comparator reads the same reverse flag to place
 * phantom tables, and getComparator hands the current choice to whoever sorts the tables.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalrilin.redmahjonggc.R;
import com.syvavex.base.Mode;
import com.syvavex.base.mainhall.MainHallTableHeader;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.utils.OnComparatorChangedListener;
import com.zenberel.utils.ReverseComparator;

import java.util.Comparator;
import java.util.LinkedList;

public class MainHallTableHeaderMahjong extends MainHallTableHeader {

    private TextView tableIdHeader;
    private TextView playersHeader;
    private TextView matchHeader;
    private TextView ticketsHeader;

    private Comparator<BaseTable> comparator = null;

    /**
     * Shared by all columns: any header tap flips it, so switching to another column also switches
     * direction.
     */
    private boolean reverse = true;
    private final View.OnClickListener headerListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            reverse = !reverse;
            if (!reverse) {
                comparator = (Comparator<BaseTable>) v.getTag();
            } else {
                comparator = new ReverseComparator<>((Comparator<BaseTable>) v.getTag());
            }
            // Listeners learn only that the order changed; they fetch the new order through
            // getComparator.
            for (OnComparatorChangedListener listener : listeners) {
                listener.onComparatorChanged();
            }
        }
    };

    private Comparator<BaseTable> tableIdComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable t1, BaseTable t2) {
            // The phantom ordering flips with reverse, opposite to the ReverseComparator wrap
            // applied while reverse is true. So if that wrapper inverts results, phantom tables
            // come after real ones in both directions.
            if (reverse) {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return -1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return 1;
                }
            } else {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return 1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return -1;
                }
            }
            // Table numbers must parse as integers; parseInt throws NumberFormatException
            // otherwise.
            return Integer.parseInt(t1.getTableNumber()) - Integer.parseInt(t2.getTableNumber());
        }
    };

    private Comparator<BaseTable> playersComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable t1, BaseTable t2) {
            if (reverse) {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return -1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return 1;
                }
            } else {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return 1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return -1;
                }
            }

            // Non-phantom tables all compare equal here, so only the phantom split affects the
            // order.
            return 0;
        }
    };

    private Comparator<BaseTable> matchComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable t1, BaseTable t2) {
            if (reverse) {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return -1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return 1;
                }
            } else {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return 1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return -1;
                }
            }

            // Plain String comparison, so "10" sorts before "9".
            return t1.getMatchString().compareTo(t2.getMatchString());
        }
    };

    private Comparator<BaseTable> costComparator = new Comparator<BaseTable>() {
        @Override
        public int compare(BaseTable t1, BaseTable t2) {
            if (reverse) {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return -1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return 1;
                }
            } else {
                if (t1.isPhantomTable() && !t2.isPhantomTable()) {
                    return 1;
                } else if (!t1.isPhantomTable() && t2.isPhantomTable()) {
                    return -1;
                }
            }

            // Paid tables first, by descending cost; free tables by table id
            if (t1.getOpt().cost == 0 && t2.getOpt().cost != 0) {
                return 1;
            } else if (t1.getOpt().cost != 0 && t2.getOpt().cost == 0) {
                return -1;
            } else if (t1.getOpt().cost == 0 && t2.getOpt().cost == 0) {
                return new Integer(t1.getTid()).compareTo(t2.getTid());
            }

            // Example: costs 10, 0, 5, 0 sort as 10 and 5, then the two free tables by ascending
            // tid.
            return new Integer(t2.getOpt().cost).compareTo(t1.getOpt().cost);
        }
    };

    private LinkedList<OnComparatorChangedListener> listeners = new LinkedList<>();

    /**
     * Sets no comparator, so getComparator returns null until a header is tapped.
     */
    public MainHallTableHeaderMahjong(Context context) {
        super(context, null);
    }

    public MainHallTableHeaderMahjong(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with the cost order wrapped in ReverseComparator, since reverse begins true.
        comparator = reverse ? new ReverseComparator<>(costComparator) : costComparator;
    }


    @Override
    protected void onFinishInflate() {
        tableIdHeader = findViewById(R.id.table_id_header);
        playersHeader = findViewById(R.id.players_name_header);
        matchHeader = findViewById(R.id.row_match_header);
        ticketsHeader = findViewById(R.id.row_tickets_header);

        tableIdHeader.setOnClickListener(headerListener);
        // The tag carries the column's comparator, which lets the single headerListener know which
        // column was tapped.
        tableIdHeader.setTag(tableIdComparator);

        playersHeader.setOnClickListener(headerListener);
        playersHeader.setTag(playersComparator);

        matchHeader.setOnClickListener(headerListener);
        matchHeader.setTag(matchComparator);

        ticketsHeader.setOnClickListener(headerListener);
        ticketsHeader.setTag(costComparator);
    }

    @Override
    public Comparator<BaseTable> getComparator() {
        // This may be a ReverseComparator around a column comparator rather than the column
        // comparator itself.
        return comparator;
    }

    @Override
    public void addOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnComparatorChangedListener(OnComparatorChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void refresh() {
        // Hides the cost column in free-only mode, in step with the row's tickets label.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            ticketsHeader.setVisibility(View.GONE);
        } else {
            ticketsHeader.setVisibility(View.VISIBLE);
        }
    }
}
