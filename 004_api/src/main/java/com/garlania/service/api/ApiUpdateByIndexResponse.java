/*
 * Its one public flag starts false, since only the no-argument constructor exists, so a table
 * reload is asked for only when the flag is set.
 */
package com.garlania.service.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of an update by index: whether the client must reload the whole table.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ApiUpdateByIndexResponse {

    public boolean isRefreshTable;
}
