package com.garlania.service.business.milk_runs;

import com.garlania.service.meta.table.TableInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of the "scheduled-orders-update" table: the shipments that can be written into the
 * scenario. It shows the base columns (id, source, destinations, vehicle type) only.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableInfo
public class ShipmentUpdateTableRow extends ShipmentTableBaseRow {
}
