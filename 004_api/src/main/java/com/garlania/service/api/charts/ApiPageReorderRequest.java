/*
 * Carries page IDs for reordering; with no validation annotations, a null or empty list passes
 * through.
 */
package com.garlania.service.api.charts;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiPageReorderRequest {
    public List<Long> pageIds;
}
