/*
 * Compact chart descriptor with identifiers, name, type, layout rectangle and a group-mode flag.
 */
package com.garlania.service.api.charts;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class ApiChartMetadataShort {

    public long id;

    public long rcId;

    public String name;

    public ApiChartType type;

    public ApiChartLayoutData layout;

    public boolean isGroupModeEnabled;
}
