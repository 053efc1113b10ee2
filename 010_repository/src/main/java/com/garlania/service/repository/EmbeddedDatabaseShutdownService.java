/*
 * Tears down the embedded-db profile's persistence stack in dependency order: the JPA entity
 * manager factory, then the Hikari pool, then the embedded PostgreSQL server. Each step sits in
 * its own try block, so a failure is logged and the later steps still run.
 */
package com.garlania.service.repository;

import com.zaxxer.hikari.HikariDataSource;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceContext;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Profile("embedded-db")
public class EmbeddedDatabaseShutdownService {

    @PersistenceContext
    private EntityManager entityManager;
    private final HikariDataSource dataSource;
    private final EmbeddedPostgres embeddedPostgres;
    /**
     * Flipped once by close, so repeated or concurrent calls do nothing after the first.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);


    /**
     * Requiring the HikariDataSource makes Spring build the data-source bean, and through it
     * embeddedDS, before this one. As a result, the configuration's getter already holds the
     * started server.
     */
    public EmbeddedDatabaseShutdownService(
            HikariDataSource dataSource,
            EmbeddedDbRepositoryConfiguration config) {
        this.dataSource = dataSource;
        this.embeddedPostgres = config.getEmbeddedPostgres();
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;

        // 1. EntityManagerFactory uses the db, so close it first
        EntityManagerFactory entityManagerFactory = this.entityManager.getEntityManagerFactory();
        try {
            // The isOpen and isClosed checks skip resources that were already shut elsewhere.
            if (entityManagerFactory.isOpen()) {
                entityManagerFactory.close();
            }
        } catch (Exception e) {
            log.error("Failed to close EntityManagerFactory", e);
        }

        // 2. Then close the data source
        try {
            if (!dataSource.isClosed()) {
                dataSource.close();
            }
        } catch (Exception e) {
            log.error("Failed to close HikariDataSource", e);
        }

        // 3. And only then stop the embedded db
        try {
            embeddedPostgres.close();
        } catch (Exception e) {
            log.error("Failed to stop embedded PostgreSQL", e);
        }
    }
}
