/*
 * Filter for listing projects by a single nullable permitted flag.
 */
package com.garlania.service.api.project;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiProjectsFilter {
    public Boolean permitted;
}
