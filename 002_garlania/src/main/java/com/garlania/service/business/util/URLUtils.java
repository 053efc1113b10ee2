/*
 * Helpers that assemble URL strings: joining path parts, appending query parameters and adding a
 * default scheme.
 */
package com.garlania.service.business.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class URLUtils {
    public static String urlStringWithComponents(Object... components) {
        return Arrays.stream(components)
            .map(String::valueOf)
            .map(c -> StringUtils.strip(c, "/"))
            .filter(s -> !s .isBlank())
            .collect(Collectors.joining("/"));
    }

    public static String getUrlStringWithGetParameters(String baseUrl, Map<String, String> parameters) {
        return String.format("%s?%s",
            baseUrl,
            parameters.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&")));
    }

    public static String addHttpsIfMissing(String hostName) {
        if (null == hostName || hostName.isBlank())return hostName;

        // The whole string is lowercased even when a scheme is already present.
        String adjustedHostName = hostName.trim().toLowerCase();

        if(!adjustedHostName.startsWith("http://") &&  !adjustedHostName.startsWith("https://"))
            adjustedHostName = "https://" + adjustedHostName;

        return adjustedHostName;
    }
}
