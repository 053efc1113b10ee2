/*
 * Adds a description per visual style and a secondary button to the common title, image and
 * primary button. Its SuperBuilder sets the inherited and own fields in a single chain.
 */
package com.garlania.service.api.banner.properties;

import java.util.Map;

import com.garlania.service.api.banner.button.ApiBannerButton;
import com.garlania.service.api.banner.properties.params.ApiBannerPropertyTextParams;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * The content of an action banner: a description per visual style and a second button.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ApiBannerActionProperties extends ApiBannerProperties {
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> description;
    private ApiBannerButton secondaryButton;
}
