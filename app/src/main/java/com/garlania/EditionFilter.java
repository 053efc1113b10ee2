/*
 * Component-scan exclude filter that leaves out a scanned class when it is listed under an edition
 * other than the active one. Spring calls setEnvironment on the filter before the scan calls
 * match.
 */
package com.garlania;

import java.util.Map;
import java.util.Set;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Leaves the other edition's configuration and licence service out of the component scan. The
 * edition is read from the setting alx.edition (PLE by default).
 */
public class EditionFilter implements TypeFilter, EnvironmentAware {

	private static final Map<String, Set<String>> BEANS_BY_EDITION = Map.of(
			"PLE", Set.of("com.garlania.product.edition.ConfigPLE",
					"com.garlania.service.services.license.LicenseServicePLEImpl"),
			"PRO", Set.of("com.garlania.product.edition.ConfigPro",
					"com.garlania.service.services.license.LicenseServiceProDesktopImpl"));

	private String edition = "PLE";

	@Override
	public void setEnvironment(Environment environment) {
		// Upper-casing lets "pro" or "Pro" select PRO; a value that matches neither key, such as
		// TEST, excludes both sets.
		edition = environment.getProperty("alx.edition", "PLE").toUpperCase();
	}

	@Override
	public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) {
		String className = metadataReader.getClassMetadata().getClassName();
		// With edition PLE, ConfigPro matches the PRO entry, so match returns true and the class
		// is excluded; ConfigPLE and any class in no set return false.
		return BEANS_BY_EDITION.entrySet().stream()
				.anyMatch(e -> !e.getKey().equals(edition) && e.getValue().contains(className));
	}

}
