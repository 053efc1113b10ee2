/*
 * Each style holds a description, and findByDescription turns a text back into the style.
 */
package com.garlania.service.api.banner.properties;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The visual styles a banner's texts and images are given for, named in the update descriptor by
 * their description.
 */
@Getter
@RequiredArgsConstructor
public enum ApiBannerVisualStyle {
    DEFAULT("Default"),
    WIDE("Wide"),
    NARROW("Narrow");

    private final String description;

    /**
     * The style with the given description (case ignored), or null.
     */
    public static ApiBannerVisualStyle findByDescription(String description) {
        // The comparison ignores case, so "wide" and "WIDE" both give WIDE; an unknown text, or
        // null, gives null because equalsIgnoreCase returns false for null.
        return Arrays.stream(values()).filter(s -> s.description.equalsIgnoreCase(description)).findFirst().orElse(null);
    }
}
