/*
 * Holds the support link and button captions shown in desktop dialogs; the private constructor
 * prevents instantiation.
 */
package com.garlania.service.business;

public final class DesktopDialogs {

    public static final String SUPPORT_URL = "https://www.support.example/company/contact-us/";
    public static final String BUTTON_GET_SUPPORT_TITLE = "Get support";
    public static final String BUTTON_COPY_TO_CLIPBOARD_TITLE = "Copy to clipboard";
    public static final String BUTTON_CLOSE_TITLE = "Close";

    private DesktopDialogs() {
    }
}
