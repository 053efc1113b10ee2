/*
 * Active only under the embedded-db profile, it starts a local PostgreSQL server from the postgres
 * properties and builds the Hikari pool on top of it. The started server is kept in a field that
 * EmbeddedDatabaseShutdownService reads to stop it. A JVM shutdown hook also closes the server
 * when the process exits. After injection, it publishes an initialization progress event naming
 * the directories and port.
 */
package com.garlania.service.repository;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.zaxxer.hikari.HikariDataSource;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.sql.DataSource;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

@Profile("embedded-db")
@Configuration
public class EmbeddedDbRepositoryConfiguration implements IAlxInitializationProgressEventPublisher {
    private final static Logger LOGGER = LoggerFactory.getLogger(EmbeddedDbRepositoryConfiguration.class);
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Value("${postgres.dataDir:pg-data}")
    private String dataDir;
    @Value("${postgres.workingDir}")
    private String workDir;
    @Value("${postgres.port:5432}")
    private int port;
    /**
     * Seconds to wait for the server to start, turned into the Duration given to setPGStartupWait.
     * The default of 10 allows ten seconds.
     */
    @Value("${postgres.timeout:10}")
    private int timeout;
    @Getter
    private EmbeddedPostgres embeddedPostgres;

    /**
     * Builds a pool of the requested type from the spring.datasource properties. The unchecked
     * cast trusts the caller to ask for a T that matches type, as dataSource does with
     * HikariDataSource.
     */
    protected static <T> T createDataSource(DataSourceProperties properties, Class<? extends DataSource> type) {
        return (T)properties.initializeDataSourceBuilder().type(type).build();
    }


    /**
     * destroyMethod close makes Spring shut the pool when the context closes, and
     * ConfigurationProperties binds the spring.datasource.hikari settings onto the returned pool.
     * Taking pg as a parameter makes Spring start the embedded server before this pool is built.
     */
    @Bean(destroyMethod = "close")
    @ConfigurationProperties("spring.datasource.hikari")
    public HikariDataSource dataSource(DataSourceProperties properties, EmbeddedPostgres pg) {
        HikariDataSource dataSource = createDataSource(properties, HikariDataSource.class);
        // The pool name is only set when spring.datasource.name has text; otherwise Hikari keeps
        // its own default.
        if (StringUtils.hasText(properties.getName())) {
            dataSource.setPoolName(properties.getName());
        }
        return dataSource;
    }

    @Bean
    public EmbeddedPostgres embeddedDS() throws Exception {
        // данные БД — куда складывать файлы
        File f = new File(dataDir);
        File workingDir = workDir == null ? null : new File(workDir);
        Path tf = f.toPath();
        Duration waitTime = Duration.ofSeconds(timeout);
        // setCleanDataDirectory(false) keeps the data between runs. createDirectories makes the
        // directory and any missing parents before the path is handed to the builder, and start
        // launches the server on the configured port, waiting up to the startup timeout.
        embeddedPostgres = EmbeddedPostgres.builder().
                setOverrideWorkingDirectory(workingDir).
                setCleanDataDirectory(false).
                setDataDirectory(Files.createDirectories(tf)).
                setPort(port).
                setPGStartupWait(waitTime).
                start();
        // The hook reads the field and closes the server at JVM exit, logging failures instead of
        // throwing so that shutdown continues.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (embeddedPostgres != null) {
                    embeddedPostgres.close();
                    LOGGER.info("Embedded database stopped safely via shutdown hook");
                }
            } catch (Exception e) {
                LOGGER.error("Error stopping embedded database", e);
            }
        }));
        return embeddedPostgres;
    }

    /**
     * Runs after injection, so eventPublisher and the Value fields are already set when the
     * progress message is built.
     */
    @PostConstruct
    public void publishInit(){
        publishInit(eventPublisher, this, "Checking database settings", "Data directory: " + dataDir + ". Working Directory: " + workDir + "Port: " + port);
    }
}
