/*
 * Holds one shared busy flag as a Spring bean that any component can read or set.
 */
package com.garlania.service.business;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

@Component
@Getter
@Setter
public class UserSessionMonitor {

    private boolean busy;
}
