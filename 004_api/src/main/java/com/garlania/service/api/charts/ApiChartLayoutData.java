/*
 * Grid rectangle for a chart on a page. Its position starts at zero, and its size is at least one
 * cell in each direction.
 */
package com.garlania.service.api.charts;

import jakarta.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class ApiChartLayoutData {

    @Min(0)
    public int startCol;

    @Min(0)
    public int startRow;

    @Min(1)
    public int width;

    @Min(1)
    public int height;
}
