package com.syvavex.base.ui.interfaces;

/** Told when the user has left the table, to go back to the main hall. */
public interface DataProviderListenerIface {
    void startMainHallActivityWhenLeaveTable();
}
