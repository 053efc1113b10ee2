/*
 * An indicator whose source is a list of items of one class.
 */
package com.garlania.service.business.validation.indicator;

import java.util.List;

public interface IMultiplySourceIndicator<T> extends IIndicator<T> {
    List<T> getSources();

    Class<T> getSourceClazz();

}
