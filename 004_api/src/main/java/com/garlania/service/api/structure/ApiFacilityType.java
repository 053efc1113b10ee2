/*
 * Fixed set of facility kinds, each bound to a distinct integer code, with a lookup from code to
 * constant.
 */
package com.garlania.service.api.structure;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum ApiFacilityType {
    SITE(1),
    CLIENT(2),
    SUPPLIER(3),
    FACTORY(4),
    GFA_SITE(5),
    MIXED(6),
    GROUP(7);


    @Getter
    private final int code;

    /**
     * A linear scan; an unmatched code such as 0 or 8 makes orElseThrow raise
     * NoSuchElementException.
     */
    public static ApiFacilityType byCode(int code) {
        return Arrays.stream(values())
                .filter(f -> f.getCode() == code)
                .findFirst()
                .orElseThrow();
    }
}
