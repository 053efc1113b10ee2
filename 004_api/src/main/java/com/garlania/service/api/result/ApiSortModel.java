/*
 * Names one property to sort on and whether the order is descending; the Boolean flag may also be
 * null.
 */
package com.garlania.service.api.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiSortModel {
    private Boolean isDesc;
    private String property;

}
