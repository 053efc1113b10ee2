/*
 * Pairs a page's id and name, both held as strings, with Lombok constructors.
 */
package com.garlania.service.api.charts;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiPage {
    public String id;
    public String name;
}
