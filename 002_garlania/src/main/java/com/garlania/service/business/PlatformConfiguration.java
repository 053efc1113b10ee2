/*
 * Tells desktop from server deployment; a server is anything that is not desktop.
 */
package com.garlania.service.business;

public interface PlatformConfiguration {

    default boolean isServer() {
        return !isDesktop();
    }

    boolean isDesktop();
}
