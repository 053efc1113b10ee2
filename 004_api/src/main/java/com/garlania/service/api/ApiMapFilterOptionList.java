package com.garlania.service.api;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Object containing list of possible filter and additional properties.
 */

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiMapFilterOptionList {

    /**
     * Every empty() call returns this one instance, and its list is immutable, so callers must not
     * add to it.
     */
    private final static ApiMapFilterOptionList EMPTY = new ApiMapFilterOptionList(0L, Collections.emptyList());
    /**
     * Size of the list
     */
    public long size;

    /**
     * The resulting filter option list
     */
    public List<ApiIdNameDataObject> list;

    /**
     * @param list the filter options; the size is taken from it, 0 if null
     */
    public ApiMapFilterOptionList(List<ApiIdNameDataObject> list) {
        this.list = list;
        // The size is taken once here, so later changes to the list do not update it.
        this.size = list == null
                ? 0L
                : list.size();
    }

    public static ApiMapFilterOptionList empty() {
        return EMPTY;
    }
}
