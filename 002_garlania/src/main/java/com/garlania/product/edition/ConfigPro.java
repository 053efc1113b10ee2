/*
 * Spring component that answers the business configuration as the PRO edition: isPro is always
 * true and getType is always PRO.
 */
package com.garlania.product.edition;

import com.garlania.service.business.BusinessConfiguration;

import org.springframework.stereotype.Component;

@Component
public class ConfigPro implements BusinessConfiguration {

    @Override public boolean isPro() {
        return true;
    }

    @Override
    public BusinessConfiguration.Type getType() {
        return BusinessConfiguration.Type.PRO;
    }
}
