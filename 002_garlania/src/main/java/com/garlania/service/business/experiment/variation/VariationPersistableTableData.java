/*
 * Wraps a list of persistable inclusion entries; Lombok generates accessors, equality and both
 * constructors.
 */
package com.garlania.service.business.experiment.variation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VariationPersistableTableData {
    private List<VariationPersistableListEntry> entries;
}
