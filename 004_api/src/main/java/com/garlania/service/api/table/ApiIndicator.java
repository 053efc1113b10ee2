/*
 * Points at one table cell by table id, row and column, with a label type and link description. It
 * is clickable unless the flag is cleared.
 */
package com.garlania.service.api.table;

public class ApiIndicator {

    public Integer columnIndex;
    public String labelType;
    public String linkDescription;
    public Integer rowIndex;
    public String tableId;
    public Boolean isClickableLink = true;
}
