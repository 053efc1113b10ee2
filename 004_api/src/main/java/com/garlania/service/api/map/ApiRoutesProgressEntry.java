/*
 * Two boxed counts, loaded and total. Either may be null, so a client computing loaded divided by
 * total must check both values and a zero total.
 */
package com.garlania.service.api.map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress of route loading for an experiment: how many routes are loaded of how many.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiRoutesProgressEntry {

    public Long loaded;

    public Long total;
}
