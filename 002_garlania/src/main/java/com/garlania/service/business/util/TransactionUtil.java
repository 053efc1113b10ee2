/*
 * Defers work until the current Spring transaction ends, by registering a synchronization with the
 * thread's transaction synchronization manager. Registration needs synchronization to be active on
 * the calling thread; otherwise Spring throws IllegalStateException.
 */
package com.garlania.service.business.util;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionUtil {
    /**
     * Runs only if the transaction commits; a rollback skips it.
     */
    public static void performAfterTransaction(@NotNull Runnable onAfterCommit) {
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        onAfterCommit.run();
                    }
                });
    }

    /**
     * Runs after commit or rollback alike; the completion status is ignored.
     */
    public static void performAfterTransactionCompletion(@NotNull Runnable onAfterCompletion) {
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        onAfterCompletion.run();
                    }
                });
    }

    /**
     * Receives the completion status, one of TransactionSynchronization's STATUS_COMMITTED,
     * STATUS_ROLLED_BACK or STATUS_UNKNOWN.
     */
    public static void performAfterTransactionCompletion(@NotNull Consumer<Integer> onAfterCompletion) {
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        onAfterCompletion.accept(status);
                    }
                });
    }
}
