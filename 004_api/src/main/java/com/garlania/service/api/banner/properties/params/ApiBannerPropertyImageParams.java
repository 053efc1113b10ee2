/*
 * Image-specific banner property parameters, a background value for the frame and a source string,
 * with Lombok-generated builder and accessors.
 */
package com.garlania.service.api.banner.properties.params;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ApiBannerPropertyImageParams extends ApiBannerPropertyParams {

    private String frameBackground;

    private String src;

}
