package com.syvavex.base.model;

import java.util.List;

/** The tables of the main hall, with a version that grows on every change. */
public interface TableListDataSource {
    /**
     * Grows on every change to getTables.
     */
    int getTablesListVersion();

    List<BaseTable> getTables();
}
