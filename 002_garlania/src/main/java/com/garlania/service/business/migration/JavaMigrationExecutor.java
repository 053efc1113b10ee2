package com.garlania.service.business.migration;

import jakarta.persistence.EntityManager;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Executes a single {@link JavaMigration} if it has not been marked as successful yet, and records its status.
 *
 * <p>Each phase runs in its own transaction started via {@code REQUIRES_NEW}: the status lookup,
 * the migration itself and the status persisting are not part of the same transaction.</p>
 *
 * <p>When the migration status is {@link JavaMigration.Status#OK}, it is recorded in the tracking table
 * and committed with the migration itself. When {@link JavaMigration.Status#ERROR} is returned or
 * {@link Exception} is thrown, broken migration is rollbacked and tracking status is persisted on the side.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class JavaMigrationExecutor {

  private final EntityManager entityManager;
  private final PlatformTransactionManager transactionManager;

  /**
   * @return the status of the migration: previously recorded status if it already ran and is {@link JavaMigration.Status#OK},
   * otherwise the status of this execution (recorded in that case)
   */
  JavaMigration.Status runIfNeeded(JavaMigration migration) {
    var migrationId = migration.getMigrationId();
    // The lookup commits in its own transaction before the migration starts.
    var recordedStatus = findRecordedStatus(migrationId);
    if (JavaMigration.Status.OK == recordedStatus) {
      log.debug("JavaMigrationRunner: skipping '{}' (already executed)", migrationId);
      return recordedStatus;
    }
    if (null != recordedStatus) {
      log.info("JavaMigrationRunner: retrying '{}', previous attempt ended with status {}", migrationId, recordedStatus);
    }
    log.info("JavaMigrationRunner: executing '{}'", migrationId);
    // ERROR is written only after the migration's transaction has rolled back. Writing it inside
    // that transaction would roll it back too.
    var status = executeAndRecordOk(migration);
    if (JavaMigration.Status.OK != status) {
      recordError(migrationId);
    }
    log.info("JavaMigrationRunner: '{}' completed with status {}", migrationId, status);
    return status;
  }

  private JavaMigration.Status findRecordedStatus(String migrationId) {
    return newTransaction().execute(status -> {
      var results = entityManager.createNativeQuery("SELECT status FROM java_migrations WHERE migration_id = ?1")
          .setParameter(1, migrationId)
          .getResultList();
      // At most one row per id is expected (the upsert relies on migration_id being unique). An
      // unknown stored value makes valueOf throw, and that is not caught here.
      return results.isEmpty() ? null : JavaMigration.Status.valueOf((String) results.getFirst());
    });
  }

  /**
   * Runs the migration and records {@link JavaMigration.Status#OK} in the same transaction: committing the transaction
   * guarantees both the data manipulation and the status are persisted together.
   */
  private JavaMigration.Status executeAndRecordOk(JavaMigration migration) {
    try {
      return newTransaction().execute(status -> {
        var migrationStatus = migration.execute();
        if (JavaMigration.Status.OK == migrationStatus) {
          // Inserting OK inside the migration's transaction means the data changes and the OK row
          // commit or roll back together.
          insertStatus(migration.getMigrationId(), migrationStatus);
        }
        else {
          // A returned ERROR discards every write made by execute().
          status.setRollbackOnly();
        }
        return migrationStatus;
      });
    }
    catch (Exception e) {
      // This catches exceptions from execute() and from the commit itself, including a failed
      // commit after OK was inserted. Either way the result is ERROR.
      log.error("JavaMigrationRunner: migration '{}' threw unexpected exception", migration.getMigrationId(), e);
      return JavaMigration.Status.ERROR;
    }
  }

  /**
   * Persists the {@link JavaMigration.Status#ERROR} status in its own transaction.
   */
  private void recordError(String migrationId) {
    try {
      newTransaction().executeWithoutResult(status -> insertStatus(migrationId, JavaMigration.Status.ERROR));
    }
    catch (Exception e) {
      // The ERROR status could not be persisted - the migration will be attempted again on the next
      // startup. Log loudly with full context, but do not propagate: the execution result has already been decided.
      log.error("JavaMigrationRunner: failed to record status {} for migration '{}', it will run again on next startup",
          JavaMigration.Status.ERROR, migrationId, e);
    }
  }

  private void insertStatus(String migrationId, JavaMigration.Status status) {
    // The upsert overwrites an earlier ERROR row with the new status and a UTC timestamp.
    entityManager.createNativeQuery("INSERT INTO java_migrations (migration_id, status, date) VALUES (?1, ?2, ?3)"
            + " ON CONFLICT (migration_id) DO UPDATE SET status = EXCLUDED.status, date = EXCLUDED.date")
        .setParameter(1, migrationId)
        .setParameter(2, status.name())
        .setParameter(3, OffsetDateTime.now(ZoneOffset.UTC))
        .executeUpdate();
  }

  private TransactionTemplate newTransaction() {
    var template = new TransactionTemplate(transactionManager);
    // REQUIRES_NEW suspends any caller transaction, so each phase commits or rolls back
    // independently.
    template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    return template;
  }
}
