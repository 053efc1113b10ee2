package com.garlania.data.util;

/**
 * An object that can be shown as a row of a table: scenario objects and the rows generated from
 * them. The table metadata reads its values by property name.
 */
public interface ITableDataSource {
}
