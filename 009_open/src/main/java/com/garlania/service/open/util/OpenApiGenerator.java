/*
 * Builds an OpenAPI JSON document from the REST controllers and writes it to a file, taking the
 * output path and API version as arguments. Classes annotated with Tag in the controller package,
 * plus the security scheme config class, are passed to the JAX-RS Reader. A converter registered
 * beforehand rewrites enum schemas to list constant names. After reading, each operation's
 * parameters are sorted by name, and the spec is serialized with the shared swagger Json mapper.
 */
package com.garlania.service.open.util;

import com.garlania.service.open.rest.config.OpenApiSecuritySchemeConfig;
import com.fasterxml.jackson.databind.JavaType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;

public class OpenApiGenerator {
  
    public static void main(String[] args) throws IOException {
      
      // Exactly two arguments are required, path first and version second; any other count stops
      // before scanning or writing.
      if (2 != args.length) {
        throw new IllegalArgumentException("Output file path and API version must be provided as arguments");
      }

      final String outputPath = args[0];
      final String apiVersion = args[1];

        final Reflections reflections = new Reflections("com.garlania.service.open.rest.controller");
        final Set<Class<?>> controllers = reflections.getTypesAnnotatedWith(Tag.class);
        final Set<Class<?>> openApiClasses = new HashSet<>(controllers);
        // This class sits outside the scanned package, so it is added by hand; the set also drops
        // any duplicate class.
        openApiClasses.add(OpenApiSecuritySchemeConfig.class);
        
        final var reader = new Reader(new OpenAPI()
                .info(new Info()
                        .title("anyLogistix OpenAPI")
                        .version(apiVersion)));

        // Registration must come before read, since read resolves model schemas through this
        // shared ModelConverters instance.
        ModelConverters.getInstance().addConverter(new EnumNameModelConverter());

        final OpenAPI openAPI = reader.read(openApiClasses);

        // Sort all operation parameters by name
        if (null != openAPI.getPaths()) {
          openAPI.getPaths().values().forEach(pathItem -> {
            pathItem.readOperations().forEach(operation -> {
              if (null != operation.getParameters()) {
                // Sorting keeps the output stable regardless of declaration order, e.g. parameters
                // "size, page" are written as "page, size".
                operation.setParameters(operation.getParameters().stream()
                    .sorted(Comparator.comparing(Parameter::getName))
                    .collect(Collectors.toList()));
              }
            });
          });
        }

        final File outputFile = new File(outputPath);
        final File parentDir = outputFile.getParentFile();
        // getParentFile is null for a bare name such as "spec.json", which is written relative to
        // the working directory.
        if (null != parentDir) {
          parentDir.mkdirs();
        }
        
        Json.mapper().writeValue(outputFile, openAPI);

        System.out.println("OpenAPI spec generated at: " + outputFile.getAbsolutePath());
      
    }

    public static class EnumNameModelConverter implements ModelConverter {

        @Override
        public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> next) {
            // Get the schema using the default behavior
            final Schema schema = next.hasNext() ? next.next().resolve(type, context, next) : null;
            
            if (null != schema && null != schema.getEnum()) {
              // If the schema is an enum, set the enum values to be the names of the enum entries
              final Type rawType = type.getType();
              // Only JavaType inputs are rewritten; other Type forms keep the enum values the
              // chain produced.
              final JavaType javaType = (rawType instanceof JavaType) ? (JavaType) rawType : null;
              if (null != javaType && javaType.isEnumType()) {
                final Class<?> rawClass = javaType.getRawClass();
                if (rawClass.isEnum()) {
                  final Object[] enums = rawClass.getEnumConstants();
                  if (null != enums) {
                    // name() is used rather than toString(), so a constant ACTIVE whose toString
                    // returns "Active" is still listed as "ACTIVE".
                    final List<String> enumNames = Arrays.stream(enums).filter(e -> (e instanceof Enum)).map(e -> ((Enum) e).name()).collect(Collectors.toList());
                    schema.setEnum(enumNames);
                  }
                }
              }
            }
            
            return schema;
        }

    }
    
}
