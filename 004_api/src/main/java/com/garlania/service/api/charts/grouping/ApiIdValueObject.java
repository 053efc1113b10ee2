/*
 * Pairs a column identifier with a numeric value; Lombok adds an empty constructor and one that
 * sets both fields.
 */
package com.garlania.service.api.charts.grouping;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class ApiIdValueObject {
    public String columnId;
    public Number value;
}
