/*
 * Serializable sort entry of a compare table; isDesc is boxed, so it may be null when never set.
 */
package com.garlania.data.options;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sort of a compare table: the property and its direction.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SortModel implements Serializable {
	private Boolean isDesc;
	private String property;
}
