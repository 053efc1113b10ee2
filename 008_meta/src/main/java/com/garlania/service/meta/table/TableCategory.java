/*
 * Categories that filter which tables are listed, each holding display text taken from Messages.
 */
package com.garlania.service.meta.table;

import com.garlania.data.resource.Messages;

public enum TableCategory {
    
    BASIC(Messages.TableCategory_Basic),
    ALL(Messages.TableCategory_All),
    IN_USE(Messages.TableCategory_In_use),
    INITIAL_STATE(Messages.TableCategory_Initial_state);

    private final String name;

    private TableCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Categories offered for scenario tables: every value except INITIAL_STATE, returned in a new
     * array on each call.
     */
    public static TableCategory[] scenarioTablesCategories() {
        return new TableCategory[]{BASIC, ALL, IN_USE};
    }
}
