/*
 * Carries a list of integer IDs that validation requires to be non-null and non-empty.
 */
package com.garlania.service.api.charts;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiChartShownRequest {
    @NotEmpty
    public List<Integer> ids;
}
