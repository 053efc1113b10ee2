/*
 * Kinds of action a banner button can trigger, referenced by ApiBannerButton.
 */
package com.garlania.service.api.banner.button;

public enum ApiBannerButtonActionType {
    OPEN_URL, DOWNLOAD_INSTALLER, CLOSE, FEEDBACK
}
