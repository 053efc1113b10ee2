/*
 * Spring Boot JPA configuration that uses EclipseLink and builds its persistence unit properties.
 * It first sets fixed defaults for weaving, schema generation, logging, the database platform and
 * a session customizer, then adds the JPA properties from the Spring settings.
 */
package com.garlania;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.orm.jpa.JpaBaseConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.jta.JtaTransactionManager;

import com.garlania.data.PersistableWrapperCustomizer;

/**
 * EclipseLink as the JPA provider (the code unwraps EclipseLink sessions). EclipseLink creates the
 * entity tables and adds missing columns at start; references to scenario objects of any class get
 * their type values (PersistableWrapperCustomizer); the settings eclipselink.* of
 * application.properties are handed on to it.
 */
@Configuration
public class EclipseLinkJpaConfiguration extends JpaBaseConfiguration {

	protected EclipseLinkJpaConfiguration(DataSource dataSource, JpaProperties properties,
			ObjectProvider<JtaTransactionManager> jtaTransactionManager) {
		super(dataSource, properties, jtaTransactionManager);
	}

	@Override
	protected AbstractJpaVendorAdapter createJpaVendorAdapter() {
		return new EclipseLinkJpaVendorAdapter();
	}

	@Override
	protected Map<String, Object> getVendorProperties(DataSource dataSource) {
		Map<String, Object> properties = new HashMap<>();
		// Weaving stays off, so entities are used without EclipseLink's bytecode weaving.
		properties.put(PersistenceUnitProperties.WEAVING, "false");
		// CREATE_OR_EXTEND creates missing tables and adds missing columns, but never drops
		// existing ones.
		properties.put(PersistenceUnitProperties.DDL_GENERATION, PersistenceUnitProperties.CREATE_OR_EXTEND);
		properties.put(PersistenceUnitProperties.DDL_GENERATION_MODE, PersistenceUnitProperties.DDL_DATABASE_GENERATION);
		properties.put(PersistenceUnitProperties.LOGGING_LEVEL, "SEVERE");
		// The platform is named by class name, so EclipseLink instantiates
		// PostgreSQLFunctionsPlatform itself.
		properties.put(PersistenceUnitProperties.TARGET_DATABASE, PostgreSQLFunctionsPlatform.class.getName());
		properties.put(PersistenceUnitProperties.SESSION_CUSTOMIZER, PersistableWrapperCustomizer.class.getName());
		// These are added last, so a key from the JPA properties overrides any default above; for
		// example, eclipselink.logging.level=FINE replaces SEVERE.
		properties.putAll(getProperties().getProperties());
		return properties;
	}

}
