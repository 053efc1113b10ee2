/*
 * Shared numeric constants: time conversion factors, list and batch limits, delays, default
 * coordinates and a sentinel id.
 */
package com.garlania.service.business;

public class Constants {

    /**
     * There are 86,400 seconds in a day; the next line gives 1,440 minutes in a day.
     */
    public static final int DAY_TO_SECONDS_COEFFICIENT = 24 * 60 * 60;
    public static final int DAY_TO_MINUTES_COEFFICIENT = 24 * 60;
    public static final int MAX_ROWS_IN_EXPAND_MESSAGES = 100;

    public static final double LATITUDE_DEFAULT_VALUE = 0.0;
    public static final double LONGITUDE_DEFAULT_VALUE = 0.0;

    public static final int PREPARE_PROCESSES_LIST_DELAY_MS = 1_000;

    public static final int DEFAULT_MAX_TAKE_VALUE = 3_000;

    public static final long MULTIRUN_UPDATE_NOTIFICATIONS_DELAY = 4000L;

    public static final Long CURRENT_SELECTION = -1L;
}
