/*
 * Two table layouts, full and compact, each holding display text taken from Messages.
 */
package com.garlania.service.meta.table;

import com.garlania.data.resource.Messages;

public enum TableLook {
    
    FULL(Messages.TableLook_Full),
    COMPACT(Messages.TableLook_Compact);

    private final String name;

    private TableLook(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
