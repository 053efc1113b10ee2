/*
 * Holds a shared constant for converting seconds into milliseconds.
 */
package com.garlania.service.open.rest.util;

public abstract class Constants {
    public static final Integer MILLIS_IN_1_SEC = 1000;

}
