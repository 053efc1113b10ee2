/*
 * read is a boxed Boolean, so it can be null as well as true or false. params carries colours and
 * heights, and properties carries the per-style texts, images and buttons.
 */
package com.garlania.service.api.banner;

import com.garlania.service.api.banner.properties.ApiBannerProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A banner shown to the user: its hashed id, type, style parameters and content.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiBanner {
    private String id;
    private ApiBannerType bannerType;
    private Boolean read;
    private ApiBannerParams params;
    private ApiBannerProperties properties;
}
