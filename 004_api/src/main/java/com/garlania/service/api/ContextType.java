/*
 * The constants are lowercase, so their names as text are exactly scenario and dialog.
 */
package com.garlania.service.api;

/**
 * Where a table is shown: in a scenario or in a dialog.
 */
public enum ContextType {
    scenario,
    dialog
}
