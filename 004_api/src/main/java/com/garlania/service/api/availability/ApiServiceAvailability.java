/*
 * A Lombok data holder with a builder; connectionStatus is ESTABLISHED or FAILED, and urls lists
 * every address tried, which is null when the builder omits it.
 */
package com.garlania.service.api.availability;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether an outside service could be reached, with the addresses that were tried.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiServiceAvailability {

    public enum ConnectionStatus {
        ESTABLISHED,
        FAILED
    }

    private String name;
    private ConnectionStatus connectionStatus;
    private List<String> urls;
}
