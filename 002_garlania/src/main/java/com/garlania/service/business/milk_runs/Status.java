/*
 * Two statuses, approved or invalid, carrying no further data.
 */
package com.garlania.service.business.milk_runs;

public enum Status {
    APPROVED,
    INVALID
}
