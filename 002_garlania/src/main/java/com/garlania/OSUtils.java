/*
 * Maps the JVM's os.name system property to an OperatingSystem constant by case-sensitive
 * substring matching. When nothing matches, or the lookup throws, it returns UNKNOWN.
 */
package com.garlania;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OSUtils {

    public static OperatingSystem getOS() {
        try {
            String osname = System.getProperty("os.name");
            // Windows is tested first, so a name such as "Windows 10" maps to WINDOWS before any
            // later test runs.
            if (osname.contains("Windows")) {
                return OperatingSystem.WINDOWS;
            }
            // Only the spellings listed here match. Solaris and other Unix names are grouped with
            // Linux.
            if (osname.contains("linux") || osname.contains("Linux") || osname.contains("Unix") || osname.contains("unix") || osname.contains("Solaris") || osname.contains("solaris")) {
                return OperatingSystem.LINUX;
            }
            // A name such as "Mac OS X" matches "Mac" and gives MACOSX.
            if (osname.contains("MAC") || osname.contains("Mac") || osname.contains("mac")) {
                return OperatingSystem.MACOSX;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return OperatingSystem.UNKNOWN;
    }
}
