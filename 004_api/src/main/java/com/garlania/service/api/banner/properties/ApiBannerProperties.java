/*
 * Abstract, so only a notify or action subtype is ever built. Each text and image is keyed by
 * visual style, so every style may carry its own, while one primary button serves all styles.
 */
package com.garlania.service.api.banner.properties;

import java.util.Map;

import com.garlania.service.api.banner.button.ApiBannerButton;
import com.garlania.service.api.banner.properties.params.ApiBannerPropertyImageParams;
import com.garlania.service.api.banner.properties.params.ApiBannerPropertyTextParams;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * The content every banner type has: title, image and primary button per visual style.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public abstract class ApiBannerProperties {
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> title;
    private Map<ApiBannerVisualStyle, ApiBannerPropertyImageParams> image;
    private ApiBannerButton primaryButton;
}
