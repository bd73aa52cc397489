/*
 * Receives the id of the menu item that was tapped.
 */
package com.syvavex.base.menu;

public interface OnMenuItemClickListener {
    void onMenuItemClick(int id);
}
