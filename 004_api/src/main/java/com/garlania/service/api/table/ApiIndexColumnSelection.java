/*
 * Describes an inclusive row range within one column, with getters and a builder generated by
 * Lombok.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiIndexColumnSelection {
    public String columnId;
    public int rowFrom;
    public int rowTo;

    /**
     * Counts rows in the inclusive range in either direction: rowFrom 7 and rowTo 3 give |3-7|+1 =
     * 5, and equal bounds give 1.
     */
    public int take() {
        return Math.abs(rowTo - rowFrom) + 1;
    }
}
