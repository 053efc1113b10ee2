/*
 * Under every profile except "test", runs once after the bean is built. It fills an empty
 * datasource properties file, found at the configured directory plus the config name, with five
 * spring.datasource key=value lines taken from DatasourceProperties. A file that already has
 * content is left untouched, so existing settings are never overwritten.
 */
package com.garlania.service.business.data;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
@EnableConfigurationProperties({DatasourceProperties.class})
public class DataSourceInitializer {
    private final String datasourcePropertiesDirectory;
    private final String configName;
    private final DatasourceProperties datasourceProperties;

    public DataSourceInitializer(@Value("${alx.datasource.directory}") String datasourcePropertiesDirectory,
                                 @Value("${alx.datasource.configName}") String configName,
                                 DatasourceProperties datasourceProperties) {
        this.datasourcePropertiesDirectory = datasourcePropertiesDirectory;
        this.configName = configName;
        this.datasourceProperties = datasourceProperties;
    }

    @PostConstruct
    private void initCustomPropertyFile() throws IOException {
        Path config = Paths.get(datasourcePropertiesDirectory).resolve(configName);
        // Files.size throws NoSuchFileException if the file is missing. That IOException leaves
        // the @PostConstruct method and fails bean creation, so the file must already exist.
        if (Files.size(config) == 0) {
            String prefix = "spring.datasource.";
            // Values are concatenated as they are, so a null getter result is written as the text
            // "null". Each line ends with "\n".
            String properties = prefix + "type=" + datasourceProperties.getType() + "\n" +
                    prefix + "driver-class-name=" + datasourceProperties.getDriverClassName() + "\n" +
                    prefix + "url=" + datasourceProperties.getUrl() + "\n" +
                    prefix + "username=" + datasourceProperties.getUsername() + "\n" +
                    prefix + "password=" + datasourceProperties.getPassword() + "\n";
            // Opening with WRITE alone, without CREATE, needs an existing file and starts writing
            // at offset 0. No truncation is needed because the file was just found empty.
            Files.write(config, properties.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
        }
    }

}
