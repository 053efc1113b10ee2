/*
 * Builder-built action parameters: a URL and two nullable close flags.
 */
package com.garlania.service.api.banner.button;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiBannerButtonActionData {
    private String url;
    private Boolean isClose;
    private Boolean isCloseForever;
}
