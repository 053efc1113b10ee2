/*
 * Runs OpenApiGenerator.main with an output path and a version, then reads the written JSON back.
 * The version must land in info.version, and every path must lie under /open/. Given one argument
 * instead of two, main refuses to run.
 */
package com.garlania.service.open.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * OpenApiGenerator's main writes the OpenAPI document of the Open API controllers.
 */
class OpenApiGeneratorTest {

	@Test
	void writesTheOpenPathsWithTheGivenVersion(@TempDir Path dir) throws Exception {
		// The api folder does not exist yet, so main is expected to create it.
		Path out = dir.resolve("api/openapi.json");
		OpenApiGenerator.main(new String[] { out.toString(), "2.3.4" });

		var document = new ObjectMapper().readTree(out.toFile());
		assertThat(document.at("/info/version").asText()).isEqualTo("2.3.4");
		assertThat(document.get("paths").fieldNames()).toIterable()
				.contains("/open/user", "/open/translate", "/open/project/list")
				.allSatisfy(p -> assertThat(p).startsWith("/open/"));
	}

	@Test
	void needsAnOutputFileAndAVersion() {
		// A file path without a version is refused with IllegalArgumentException.
		assertThatThrownBy(() -> OpenApiGenerator.main(new String[] { "only-a-file.json" }))
				.isInstanceOf(IllegalArgumentException.class);
	}
}
