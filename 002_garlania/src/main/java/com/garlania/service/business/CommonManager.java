/*
 * Registers a Spring component with only the behaviour inherited from AbstractManager.
 */
package com.garlania.service.business;

import org.springframework.stereotype.Component;

@Component
public class CommonManager extends AbstractManager {
}
