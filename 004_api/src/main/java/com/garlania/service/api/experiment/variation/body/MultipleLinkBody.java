/*
 * Holds the two bounds as plain ints; both are 0 when unset, and nothing here checks that min is
 * at most max.
 */
package com.garlania.service.api.experiment.variation.body;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of a multiple-link-list variation: how many of the values are selected at least and at
 * most.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MultipleLinkBody {
    private int minNumberValues;
    private int maxNumberValues;
}
