/*
 * Maps a stored BannerType onto the two client types. The comparison puts the constant first, so a
 * null stored type maps to ACTION without an exception.
 */
package com.garlania.service.api.banner;

import com.garlania.data.banner.BannerType;

/**
 * The banner types the client shows.
 */
public enum ApiBannerType {
    NOTIFY,
    ACTION;

    /**
     * A stored notify banner is shown as NOTIFY; action and new-release banners as ACTION.
     */
    public static ApiBannerType fromBannerType(BannerType bannerType) {
        return BannerType.NOTIFY == bannerType ? NOTIFY : ACTION;
    }
}
