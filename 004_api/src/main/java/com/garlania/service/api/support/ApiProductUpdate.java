/*
 * Builder-made value pairing the current and new version with a download link.
 */
package com.garlania.service.api.support;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiProductUpdate {
    String currentVersion;
    String newVersion;
    String downloadLink;
}
