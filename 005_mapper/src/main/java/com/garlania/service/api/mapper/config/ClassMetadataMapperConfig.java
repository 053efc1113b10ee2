/*
 * Shared MapStruct configuration for turning class metadata into its API form. Mappers that name
 * it as their config automatically inherit the property mapping below, which renames propertyName
 * to id and propertyText to name.
 */
package com.garlania.service.api.mapper.config;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;

import org.mapstruct.MapperConfig;
import org.mapstruct.Mapping;
import org.mapstruct.MappingInheritanceStrategy;
import org.mapstruct.Mappings;

@MapperConfig(mappingInheritanceStrategy = MappingInheritanceStrategy.AUTO_INHERIT_FROM_CONFIG)
public interface ClassMetadataMapperConfig {
    
    ApiClassMetadata classMetadataToApiClassMetadata(ClassMetadata property);

    @Mappings({
            @Mapping(source = "propertyName", target = "id"),
            @Mapping(source = "propertyText", target = "name")
    })
    ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata property);
}
