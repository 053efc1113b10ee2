package com.garlania.service.api.banner.properties.params;

/**
 * Abstract class used for specific parameters of properties.
 */
public abstract class ApiBannerPropertyParams {
}
