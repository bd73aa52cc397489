/*
 * Makes the base framework build this game's Table from a table id, match id and options.
 */
package com.zalrilin.redmahjonggc.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

public class ModelFactory extends AbstractModelFactory {

    @Override
    public BaseTable createTable(int tableId, int matchId, TableOptions opt) {
        return new Table(tableId, matchId, opt);
    }

}
