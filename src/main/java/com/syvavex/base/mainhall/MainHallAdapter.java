/*
 * Feeds a list view with one flat sequence: the sorted tables, a single grey divider, then the
 * sorted players. Positions are mapped by comparing them with tables.size(), and getItem,
 * getItemViewType and getSectionIndex all share that mapping. The adapter keeps its own copies of
 * the lists. replaceTables and replacePlayers swap new copies in, sort them with the current
 * comparator and notify the list; the comparator setters only take effect at the next replace
 * call.
 */
package com.syvavex.base.mainhall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter for mainhall tables and players
 */
public class MainHallAdapter extends BaseAdapter {

    /**
     * These two values are the only recyclable view types; the divider uses -1 instead.
     */
    protected static final int CELL_TYPE_TABLE = 0;
    protected static final int CELL_TYPE_PLAYER = 1;

    private Comparator<BaseTable> tablesHeaderComparator;
    private Comparator<Player> playersHeaderComparator;

    protected List<BaseTable> tables;
    protected List<Player> players;

    protected LayoutInflater inflater;

    /**
     * Created on the first request and returned for every later divider position.
     */
    protected View delimeter;

    /**
     * Constructor
     */
    public MainHallAdapter(List<BaseTable> tables, List<Player> players, Comparator<BaseTable> tablesHeaderComparator, Comparator<Player> playersHeaderComparator) {
        // The constructor copies the lists as given; dropping paid tables and sorting happen only
        // in replaceTables and replacePlayers.
        this.tables = new ArrayList<BaseTable>(tables);
        this.players = new ArrayList<Player>(players);
        this.tablesHeaderComparator = tablesHeaderComparator;
        this.playersHeaderComparator = playersHeaderComparator;
    }

    /**
     * Sets new tables list
     *
     * @param tables
     */
    public void replaceTables(List<BaseTable> tables) {
        this.tables = new ArrayList<BaseTable>(tables);
        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            // Removing at i shifts the next table into slot i, so i is stepped back to test that
            // slot again; for costs [0, 5, 7, 0] the loop removes 5 and then 7 and leaves [0, 0].
            for (int i = 0; i < this.tables.size(); ++i) {
                if (this.tables.get(i).getOpt().cost > 0) {
                    this.tables.remove(i);
                    i--;
                }
            }
        }
        Collections.sort(this.tables, tablesHeaderComparator);
        notifyDataSetChanged();
    }

    /**
     * Does not re-sort; the new order shows after the next replaceTables call.
     */
    public void updateTableComparator(Comparator<BaseTable> comporator) {
        this.tablesHeaderComparator = comporator;
    }

    public void updatePlayerComparator(Comparator<Player> comporator) {
        this.playersHeaderComparator = comporator;
    }

    /**
     * Update players list
     *
     * @param players
     */
    public void replacePlayers(List<Player> players) {
        this.players = new ArrayList<Player>(players);
        Collections.sort(this.players, playersHeaderComparator);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int cellType = getItemViewType(position);
        // Android list views do not recycle views of type -1, so the shared divider is never
        // handed back as convertView for table or player rows.
        if (cellType == -1) {
            //here we should return seperator
            if (delimeter == null) {
                delimeter = new View(parent.getContext());
                delimeter.setBackgroundColor(0xFFAFAFAF);
                delimeter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(2)));
            }
            return delimeter;
        } else if (cellType == CELL_TYPE_TABLE) {
            MainHallRow tableCell;
            if (convertView != null) {
                //here we reuse cell view
                tableCell = (MainHallRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                tableCell = (MainHallRow) inflater.inflate(R.layout.mainhall_row, parent, false);
            }

            // refresh runs after binding so the tickets label follows the current mode on every
            // bind, including reused rows.
            tableCell.setRowItem((BaseTable) getItem(position));
            tableCell.refresh();

            return tableCell;
        } else if (cellType == CELL_TYPE_PLAYER) {
            PlayerTableRow playerCell;
            if (convertView != null) {
                //here we reuse cell view
                playerCell = (PlayerTableRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                playerCell = (PlayerTableRow) inflater.inflate(R.layout.chat_players_table_row_2, parent, false);
            }

            playerCell.setItem((Player) getItem(position));
            return playerCell;
        } else {
            throw new RuntimeException("Unknown cell type: " + cellType);
        }
    }

    @Override
    public int getCount() {
        // One extra slot holds the divider; with 3 tables and 2 players the count is 6, the
        // divider sits at position 3, and positions 4 and 5 map to players 0 and 1.
        return tables.size() + 1 + players.size();
    }


    @Override
    public Object getItem(int position) {
        if (position == tables.size()) {
            // The divider position has no item.
            return null;
        }
        return (position < tables.size()) ? tables.get(position) : players.get(position - 1 - tables.size());
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == tables.size()) {
            return -1;
        }
        return (position < tables.size()) ? CELL_TYPE_TABLE : CELL_TYPE_PLAYER;
    }

    /**
     * Returns 0 for table rows and 1 for the divider and players; when there are no tables every
     * position falls in section 0.
     */
    public int getSectionIndex(int position) {
        if (tables.size() == 0 || position < tables.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns the adapter's working list itself, in its filtered and sorted order.
     */
    public List<BaseTable> getTables() {
        return tables;
    }

    public List<Player> getPlayers() {
        return players;
    }
}
