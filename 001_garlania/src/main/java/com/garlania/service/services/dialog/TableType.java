/*
 * Kinds of table a dialog can operate on.
 */
package com.garlania.service.services.dialog;

public enum TableType {
    CUSTOM_TYPE,
    INTERNAL_PERSISTABLE,
    INTERNAL_GENERATED,
    EXPRESSION_TYPE;
}
