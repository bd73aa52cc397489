/*
 * Feeds one list view with game tables, a one-line divider and player rows, and picks a row layout
 * for each position. getItemViewType sets the order: positions below tables.size() are table rows
 * using the mahjong layout, the position equal to tables.size() is the divider, and every later
 * position is a player row. getView inflates a row only when the list passes no recycled view. It
 * then binds the item from getItem, and for table rows it calls refresh after setRowItem.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zalrilin.redmahjonggc.R;
import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.mainhall.MainHallRow;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.zenberel.utils.DIPConvertor;

import java.util.Comparator;
import java.util.List;

public class MainHallAdpaterExtended extends MainHallAdapter {

    protected static final int CELL_TYPE_TABLE_EXTENDED = 2;
    private static final int MAHJONG_DEFAULT_PLAYERS_NUMBER = 4;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int currentCellType = getItemViewType(position);
        // -1: delimiter, 0: table, 2: extended table, 1: rating
        if (currentCellType == -1) {
            // -1 is Android's ignore-item-view-type value, so the list never hands the divider
            // back as convertView; one cached view is built lazily and returned each time instead.
            if (delimeter == null) {
                delimeter = new View(parent.getContext());
                delimeter.setBackgroundColor(0xFFAFAFAF);
                delimeter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(2)));
            }
            return delimeter;
        } else if (currentCellType == 0) {
            MainHallRow currentRow;
            // The cast relies on the list recycling only views of the same type, so each type must
            // keep mapping to exactly one layout.
            if (convertView != null) {
                currentRow = (MainHallRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                currentRow = (MainHallRow) inflater.inflate(R.layout.mainhall_row, parent, false);
            }
            currentRow.setRowItem((BaseTable) getItem(position));
            currentRow.refresh();
            return currentRow;
        } else if (currentCellType == CELL_TYPE_TABLE_EXTENDED) {
            MainHallRowMahjong currentRow;
            if (convertView != null) {
                currentRow = (MainHallRowMahjong) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                currentRow = (MainHallRowMahjong) inflater.inflate(R.layout.mainhall_row_mahjong, parent, false);
            }
            currentRow.setRowItem((BaseTable) getItem(position));
            currentRow.refresh();
            return currentRow;
        } else if (currentCellType == 1) {
            PlayerTableRow currentRow;
            if (convertView != null) {
                currentRow = (PlayerTableRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                currentRow = (PlayerTableRow) inflater.inflate(R.layout.chat_players_table_row_2, parent, false);
            }
            currentRow.setItem((Player) getItem(position));
            return currentRow;
        }

        throw new RuntimeException("Unknown cell type: " + currentCellType);
    }

    public MainHallAdpaterExtended(List<BaseTable> tables, List<Player> players, Comparator<BaseTable> tableComparator, Comparator<Player> playerComparator) {
        super(tables, players, tableComparator, playerComparator);
    }

    /**
     * Example with three tables: positions 0 to 2 give 2, position 3 gives -1, and position 4
     * onward gives 1. With no tables, position 0 is the divider.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == tables.size()) {
            return -1;
        }
        if (position < tables.size()) {
            return CELL_TYPE_TABLE_EXTENDED;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Adds one type for the mahjong table layout on top of the types the base adapter counts.
        return super.getViewTypeCount() + 1;
    }

}
