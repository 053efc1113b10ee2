/*
 * Carries one page of options plus a total count that can exceed the page size. empty gives a zero
 * count with a new, changeable list.
 */
package com.garlania.service.api;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of options with the count of all options that match.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiOptionList {

    /**
     * Count of all matching options, not only of this page
     */
    public long size;

    /**
     * The options of this page
     */
    public List<ApiIdNameObject> list = new ArrayList<>();

    /**
     * A list whose size is the count of the given options.
     */
    public ApiOptionList(List<? extends ApiIdNameObject> list) {
        // The count is taken from the list, which suits a page that holds every match; the list is
        // copied, so later changes to the caller's list do not show here.
        this(list.size(), new ArrayList<>(list));
    }

    public static ApiOptionList empty() {
        return new ApiOptionList(0, new ArrayList<>());
    }
}
