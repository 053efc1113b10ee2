package com.garlania.service.business.experiment.monitor;

import java.sql.Timestamp;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class tracks notification status of any object.
 */
public class NotificationUpdateMonitor {
    private final String name;
    private final long delay;
    private final ReentrantLock locker;
    private long previousNotificationUpdateTime;

    public NotificationUpdateMonitor(String name, long delay) {
        this.name = name;
        this.delay = delay;
        locker = new ReentrantLock();
    }

    /**
     * Checks if object is enabled to notify its listeners.
     * @return boolean value
     */
    public boolean isEnableToNotify() {
        locker.lock();
        try {
            long localTime = new Timestamp(System.currentTimeMillis()).getTime();

            // Math.abs also suppresses calls when the clock has moved backwards by less than
            // delay. The first call passes unless delay exceeds the current epoch millis, since
            // the previous time starts at 0.
            if (Math.abs(localTime - previousNotificationUpdateTime) < delay) {
                return false;
            }
            // The time is stamped only on success, so rejected calls don't extend the window. With
            // delay 1000 and calls at 0, 500 and 1200 ms, only the 500 call is rejected.
            previousNotificationUpdateTime = localTime;
            return true;
        } finally {
            locker.unlock();
        }
    }
}
