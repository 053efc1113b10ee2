/*
 * Enforces a fixed lifetime for feature-preview builds: a build stays valid for 30 days after its
 * build timestamp. Once that has passed, exitIfExpired logs the expiry, shows a desktop error
 * dialog when asked to, and then terminates the JVM.
 */
package com.garlania.service.business.util;

import com.garlania.service.business.DesktopErrorFrame;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FeaturePreviewUtils {

  private static final int lifetimeDays = 30;
  private static final long millisInDay = 1000 * 60 * 60 * 24;
  private static final int licenseLimit = 100;

  public static int getLifetimeDays() {
    return lifetimeDays;
  }

  public static int getLicenseLimit() {
    return licenseLimit;
  }

  public static boolean isLicenseTimeValid(long applicationBuildTime) {
    // 30 days is 2,592,000,000 ms, which is beyond int range; the product stays exact because
    // millisInDay is a long. The comparison is strict, so at exactly the expiry instant the build
    // is already invalid.
    return System.currentTimeMillis() < (applicationBuildTime + millisInDay * lifetimeDays);
  }

  private static Date getExpirationDate(long applicationBuildTime) {
    return new Date(applicationBuildTime + millisInDay * lifetimeDays);
  }

  public static void exitIfExpired(String buildVersion, long applicationBuildTime, boolean isDesktop) {
    if (isLicenseTimeValid(applicationBuildTime)) {
      return;
    }

    String title = "The feature preview version has expired";
    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String reason = String.format("\n\nThis version (%s) expired on %s.\n", buildVersion, dateTimeFormatter.format(getExpirationDate(applicationBuildTime)));

    log.info(title);
    log.error(reason);

    if (isDesktop) {
      DesktopErrorFrame.create(title, title, reason, "").showDialog();
    }

    // Reached only after logging and the dialog call.
    System.exit(0);
  }
}
