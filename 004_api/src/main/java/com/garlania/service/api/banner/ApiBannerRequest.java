/*
 * isCloseForever is a boxed Boolean, so a request may omit it and leave it null instead of true or
 * false.
 */
package com.garlania.service.api.banner;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request to change a banner's state: its hashed id and whether it closes for good.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiBannerRequest {
    private String id;
    private Boolean isCloseForever;
}
