/*
 * Extends the common banner content with one map from visual style to text params. Its
 * SuperBuilder also sets the inherited title, image and primary button in the same chain.
 */
package com.garlania.service.api.banner.properties;

import java.util.Map;

import com.garlania.service.api.banner.properties.params.ApiBannerPropertyTextParams;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * The content of a notify banner: a message per visual style.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ApiBannerNotifyProperties extends ApiBannerProperties {
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> message;
}
