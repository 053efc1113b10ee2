package com.garlania.service.business.migration;

import java.util.List;

/**
 * A one-shot data migration implemented in Java.
 *
 * <p>Implement this interface for non-trivial data backfills that need application-level logic
 * (loops, batched persistence calls, conditional behavior, etc.) instead of plain SQL. Java
 * migrations are executed once the application has started.</p>
 *
 * <p>Each implementation must be registered as a Spring bean (e.g. annotated with {@code @Component})
 * so it is picked up.</p>
 *
 * <p>Execution semantics:
 * <ul>
 * <li>Tracking is persisted in the {@code java_migrations} table under the migration id (which
 *     defaults to the implementing class name - keep a migration class name stable once it has
 *     been executed, otherwise it will run again).</li>
 * <li>A migration that finished with {@link Status#OK} is skipped on subsequent application starts.</li>
 * <li>A 1st execution thats status is {@link Status#ERROR} is re-executed on the next start. Make
 *     retried implementations idempotent.</li>
 * <li>Migrations run in dependency order ({@link #dependsOn()}), regardless of registration order.
 *     A migration whose dependency did not complete with {@link Status#OK} is not executed and is
 *     reported as {@link Status#ERROR} so that it gets retried too.</li>
 * <li>Data manipulation queries issued via the {@code EntityManager} during
 *     {@link #execute()} belong to the running transaction, which is committed only
 *     if {@link #execute()} returns {@link Status#OK}. A thrown exception, returning
 *     {@link Status#ERROR}, is rollbacked - while the tracking status of the migration stays persisted.</li>
 * <li>Application traffic is served while the data queries run.</li>
 * <li>By default an {@link Status#ERROR} does not block application startup. Override
 *     {@link #blocksStartup()} to return true if the data must be correct before serving traffic.</li>
 * </ul>
 */
public interface JavaMigration {
  /**
   * Constant names are stored as text and read back with valueOf, so renaming one makes already
   * recorded rows unreadable.
   */
  enum Status { OK, ERROR }

  /**
   * Stable identifier persisted as the migration tracking key. Defaults to the implementing class name.
   */
  default String getMigrationId() {
    // The fully qualified name is used, so moving the class to another package also changes the id
    // and runs it again.
    return getClass().getName();
  }

  /**
   * Ids of migrations that must have completed successfully (status {@link Status#OK}) before this
   * one is executed. When any dependency is missing from the registered migrations it is ignored (a
   * warning is logged). When any of the dependencies did not complete with {@link Status#OK},
   * this migration is not executed and is reported as {@link Status#ERROR} so it is retried on the next start.
   */
  default List<String> dependsOn() {
    // Entries must equal the other migrations' getMigrationId() values exactly. An empty list
    // imposes no ordering.
    return List.of();
  }

  /**
   * Perform the migration. The caller runs it inside a new transaction.
   */
  Status execute();

  /**
   * When true the migration is not executed at all and is not even recorded, so it can be enabled
   * later (and execute then). Defaults to false - the migration is always considered.
   */
  default boolean isDisabled() {
    // The runner counts a disabled migration as OK for this run, so migrations that depend on it
    // still execute.
    return false;
  }

  /**
   * When false, an {@link Status#ERROR} does not prevent the application from starting and fully
   * serving traffic. Defaults to false. Set to true so that any status not equal to {@link Status#OK}
   * aborts application startup.
   */
  default boolean blocksStartup() {
    // A blocking failure throws out of the runner, so migrations ordered after it are not
    // attempted and health stays DOWN.
    return false;
  }
}
