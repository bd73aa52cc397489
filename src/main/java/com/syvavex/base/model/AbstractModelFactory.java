package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

/** Makes the game's model objects; the application provides the game's factory. */
public abstract class AbstractModelFactory {

    /**
     * Asks the application on every call; nothing is kept here.
     */
    public static AbstractModelFactory getInstance() {
        return BaseApplication.getInstance().getModelFactory();
    }

    /**
     * tid is the zero-based table id.
     */
    public abstract BaseTable createTable(int clientId, int tid, TableOptions opt);
}
