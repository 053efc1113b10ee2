/*
 * Spring component that reports the platform configuration as desktop, since isDesktop always
 * returns true.
 */
package com.garlania.product.platform;

import com.garlania.service.business.PlatformConfiguration;

import org.springframework.stereotype.Component;

@Component
public class ConfigDesktop implements PlatformConfiguration {

    @Override
    public boolean isDesktop() {
        return true;
    }
}
