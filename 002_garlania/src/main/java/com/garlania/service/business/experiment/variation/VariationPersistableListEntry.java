/*
 * Pairs a persistable with a Boolean inclusion flag; Lombok generates accessors, equality, both
 * constructors and a builder.
 */
package com.garlania.service.business.experiment.variation;

import com.garlania.data.IPersistable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
@Builder
public class VariationPersistableListEntry {
    private IPersistable persistable;
    private Boolean inclusion;
}
