package com.garlania.service.business.migration;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Exposes the data-migration state through the standard Spring Boot Actuator health contract
 * (GET /actuator/health).
 *
 * <ul>
 * <li>{@code UP} after {@link JavaMigrationRunner} has executed the (possibly empty) set of
 *     migrations.</li>
 * <li>{@code DOWN} while migrations are still running.</li>
 * </ul>
 */
@Component
public class JavaMigrationHealthIndicator implements HealthIndicator {

  /**
   * Volatile because the startup runner writes it and actuator request threads read it. It is
   * never reset to false.
   */
  private volatile boolean migrationsCompleted;

  /**
   * Package-private so that only the migration package can report completion.
   */
  void markCompleted() {
    migrationsCompleted = true;
  }

  @Override
  public Health health() {
    if (migrationsCompleted) {
      return Health.up().build();
    }
    return Health.down().withDetail("reason", "Java migrations are still running").build();
  }
}
