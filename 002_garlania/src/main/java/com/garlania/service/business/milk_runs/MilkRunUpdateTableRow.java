package com.garlania.service.business.milk_runs;

import com.garlania.service.meta.table.TableInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Row of the "milk-runs-update" table: the milk runs that can be written into the scenario. It
 * shows the base columns (source, destinations, vehicle type) only.
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo
public class MilkRunUpdateTableRow extends MilkRunTableBaseRow {
}
