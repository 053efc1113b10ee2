/*
 * An indicator tied to a single source value, returned by getSource.
 */
package com.garlania.service.business.validation.indicator;

public interface ISingleSourceIndicator<T> extends IIndicator<T> {
    T getSource();

}
