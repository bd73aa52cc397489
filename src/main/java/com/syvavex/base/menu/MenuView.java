/*
 * Keeps the menu items in insertion order and a grid that shows only the visible ones. The grid is
 * filled only by rebuild, so addButton alone changes nothing on screen, while the other mutators
 * rebuild by themselves. Each item owns one TextView with its icon above its title, and a tap on
 * it reports the item's id to the listener set through setOnMenuItemClickListener. The grid is
 * itself clickable, so taps on its padding stay inside it and never reach this view's own click
 * listener.
 */
package com.syvavex.base.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen menu: a grid of buttons with an icon and a title, shown over the screen on a dimmed
 * background. Tapping the background closes it (through the view's own click listener).
 */
public class MenuView extends FrameLayout {

    private final GridLayout grid;
    private final List<MenuItem> items = new ArrayList<>();
    private OnMenuItemClickListener onMenuItemClickListener;

    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The semi-transparent black backdrop dims whatever lies behind the grid.
        setBackgroundColor(0x99000000);
        // Being clickable makes this view take taps on the backdrop for its own listener instead
        // of letting them fall through to views underneath.
        setClickable(true);
        grid = new GridLayout(context);
        grid.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        int padding = DIPConvertor.dptopx(8);
        grid.setPadding(padding, padding, padding, padding);
        grid.setClickable(true);
        addView(grid, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setColumnsCount(int columnsCount) {
        // Rebuilding re-adds the visible items so they flow into the new column count.
        grid.setColumnCount(columnsCount);
        rebuild();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    /** Adds a button; iconRes 0 means no icon. The grid shows it after the next rebuild. */
    public MenuItem addButton(int id, int titleRes, int iconRes) {
        MenuItem item = new MenuItem(id, titleRes, iconRes);
        items.add(item);
        return item;
    }

    public void addButtonAndRebuild(int id, int titleRes, int iconRes) {
        addButton(id, titleRes, iconRes);
        rebuild();
    }

    public void removeButton(int id) {
        MenuItem item = getItemById(id);
        if (item != null) {
            // Only the first item with this id is removed, since getItemById returns the first
            // match.
            items.remove(item);
            rebuild();
        }
    }

    public void setVisibility(int id, boolean visible) {
        MenuItem item = getItemById(id);
        // The comparison skips the rebuild when the visibility is already as requested.
        if (item != null && item.visible != visible) {
            item.visible = visible;
            rebuild();
        }
    }

    public MenuItem getItemById(int id) {
        for (MenuItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Lays out the visible buttons again, in the order they were added. */
    public void rebuild() {
        // Clearing first is required because a view can have only one parent, and adding an item's
        // view again while it is still in the grid would throw.
        grid.removeAllViews();
        for (MenuItem item : items) {
            if (item.visible) {
                grid.addView(item.view);
            }
        }
    }

    public class MenuItem {
        private final int id;
        private final TextView view;
        private boolean visible = true;

        private MenuItem(int id, int titleRes, int iconRes) {
            this.id = id;
            view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            int padding = DIPConvertor.dptopx(6);
            view.setPadding(padding, padding, padding, padding);
            view.setMinWidth(DIPConvertor.dptopx(72));
            view.setCompoundDrawablePadding(DIPConvertor.dptopx(4));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMenuItemClickListener != null) {
                        // The listener field is read when the tap happens, so a listener set after
                        // the item was created still receives the item's id.
                        onMenuItemClickListener.onMenuItemClick(MenuItem.this.id);
                    }
                }
            });
            setTitleRes(titleRes);
            setImageRes(iconRes);
        }

        public int getId() {
            return id;
        }

        public void setTitleRes(int titleRes) {
            view.setText(titleRes);
        }

        public void setImageRes(int imageRes) {
            // The icon goes in the top drawable slot, and resource 0 leaves that slot empty.
            view.setCompoundDrawablesWithIntrinsicBounds(0, imageRes, 0, 0);
        }
    }
}
