/*
 * Plain colour strings for the normal and hover background. contentBodyHeight maps each visual
 * style to a height, and a style missing from the map gets null, not a default.
 */
package com.garlania.service.api.banner;

import java.util.Map;

import com.garlania.service.api.banner.properties.ApiBannerVisualStyle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Style parameters of a banner: its colours and the body height per visual style.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiBannerParams {
    private String background;
    private String backgroundHover;
    private Map<ApiBannerVisualStyle, Double> contentBodyHeight;
}
