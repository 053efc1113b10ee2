/*
 * Sorts the registered migrations depth-first so each dependency precedes its dependents, then
 * walks that order once, storing each status by id in a map that later entries consult. Disabled
 * migrations count as OK, those with an ERROR dependency become ERROR without running, and the
 * rest go to the executor. Duplicate ids and dependency cycles throw before any migration runs. A
 * blocking migration ending in ERROR throws out of the loop, so the health indicator is never
 * marked complete.
 */
package com.garlania.service.business.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Runs all registered {@link JavaMigration} implementations (when any) at application startup,
 * in dependency order.
 *
 * <p>Once the entire data migrations set has been handled, completion is reported through the standard
 * Spring Boot Actuator health endpoint (GET /actuator/health, see {@link JavaMigrationHealthIndicator}).<br>
 * When any migration status is not {@link JavaMigration.Status#OK}, the failed migration ids are logged at the
 * end of all of the executions.</p>
 *
 * @see JavaMigration
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class JavaMigrationRunner implements ApplicationRunner {
  private final List<JavaMigration> migrations;
  private final JavaMigrationExecutor executor;
  private final JavaMigrationHealthIndicator healthIndicator;

  @Override
  public void run(ApplicationArguments args) {
    if (migrations.isEmpty()) {
      log.debug("JavaMigrationRunner: no migrations registered");
      healthIndicator.markCompleted();
      return;
    }

    log.info("JavaMigrationRunner: found {} migration(s)", migrations.size());

    var statuses = new HashMap<String, JavaMigration.Status>();
    for (var migration : orderByDependencies(migrations)) {
      var migrationId = migration.getMigrationId();
      JavaMigration.Status status;
      if (migration.isDisabled()) {
        log.debug("JavaMigrationRunner: skipping '{}' (disabled)", migrationId);
        // Counting a disabled migration as OK lets its dependents still run; the executor is not
        // called, so nothing is recorded for it.
        status = JavaMigration.Status.OK;
      }
      else if (dependenciesFailed(migration, statuses)) {
        log.warn("JavaMigrationRunner: skipping '{}' because a dependency did not complete with status OK", migrationId);
        status = JavaMigration.Status.ERROR;
      }
      else {
        status = executor.runIfNeeded(migration);
      }
      statuses.put(migrationId, status);
      // The status is stored before this check, and the exception leaves run before markCompleted,
      // so health stays DOWN.
      if (JavaMigration.Status.ERROR == status && migration.blocksStartup()) {
        throw new IllegalStateException("JavaMigrationRunner: migration '" + migrationId
            + "' did not complete with status OK and blocks application startup");
      }
    }

    // The total in the message includes disabled migrations: with 5 registered, 1 disabled and 2
    // failed, the log reads "2 of 5".
    var failedMigrationIds = failedMigrationIds(statuses);
    if (!failedMigrationIds.isEmpty()) {
      log.error("JavaMigrationRunner: {} of {} migration(s) did not complete with status OK: {}",
          failedMigrationIds.size(), migrations.size(), failedMigrationIds);
    }
    healthIndicator.markCompleted();
  }

  /**
   * Statuses is a HashMap, so the logged ids come in no particular order.
   */
  private List<String> failedMigrationIds(Map<String, JavaMigration.Status> statuses) {
    return statuses.entrySet().stream()
        .filter(entry -> JavaMigration.Status.ERROR == entry.getValue())
        .map(java.util.Map.Entry::getKey)
        .toList();
  }

  private boolean dependenciesFailed(JavaMigration migration, Map<String, JavaMigration.Status> statuses) {
    // statuses.get returns null for an id that was never registered, so an unknown dependency
    // never counts as failed, matching how visit ignores it.
    return migration.dependsOn().stream()
        .anyMatch(depId -> JavaMigration.Status.ERROR == statuses.get(depId));
  }

  /**
   * Ties keep registration order: for the list [A, B] where A depends on B, visiting A first
   * appends B and then A, giving [B, A].
   */
  private List<JavaMigration> orderByDependencies(List<JavaMigration> migrations) {
    var byId = indexById(migrations);
    var ordered = new ArrayList<JavaMigration>(migrations.size());
    var visited = new HashSet<String>();
    var visiting = new HashSet<String>();
    for (var migration : migrations) {
      visit(migration, byId, visited, visiting, ordered);
    }
    return ordered;
  }

  private Map<String, JavaMigration> indexById(List<JavaMigration> migrations) {
    // Indexing happens before any visit, so a duplicate id fails fast and names both declaring
    // classes.
    var byId = new HashMap<String, JavaMigration>(migrations.size());
    for (var migration : migrations) {
      var duplicate = byId.put(migration.getMigrationId(), migration);
      if (null != duplicate) {
        throw new IllegalStateException("JavaMigrationRunner: migration id '" + migration.getMigrationId()
            + "' is declared by both " + duplicate.getClass().getName() + " and " + migration.getClass().getName());
      }
    }
    return byId;
  }

  private void visit(JavaMigration migration,
                     Map<String, JavaMigration> byId,
                     Set<String> visited,
                     Set<String> visiting,
                     List<JavaMigration> ordered) {
    var id = migration.getMigrationId();
    if (visited.contains(id)) {
      return;
    }
    // visiting holds the ids on the current recursion path; for A to B to A, the second add of A
    // fails and the cycle is reported by that id.
    if (!visiting.add(id)) {
      throw new IllegalStateException("JavaMigrationRunner: circular migration dependency involving '" + id + "'");
    }
    for (var depId : migration.dependsOn()) {
      var dependency = byId.get(depId);
      if (dependency == null) {
        log.warn("JavaMigrationRunner: migration '{}' depends on unknown migration id '{}', ignoring", id, depId);
        continue;
      }
      visit(dependency, byId, visited, visiting, ordered);
    }
    // Moving the id to visited only after its dependencies are appended keeps each migration in
    // the result once and after all of its dependencies.
    visiting.remove(id);
    visited.add(id);
    ordered.add(migration);
  }
}
