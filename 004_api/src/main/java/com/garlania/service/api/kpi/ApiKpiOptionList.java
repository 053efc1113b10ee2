/*
 * Pairs one page of options with size, the count of all options, so size can exceed the length of
 * list.
 */
package com.garlania.service.api.kpi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of KPI options with the count of all options.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiKpiOptionList {

    private List<ApiKpiOption> list;

    private int size;
}
