/*
 * The platform families that OSUtils.getOS can report.
 */
package com.garlania;

public enum OperatingSystem {
    WINDOWS,
    MACOSX,
    LINUX,
    UNKNOWN
}
