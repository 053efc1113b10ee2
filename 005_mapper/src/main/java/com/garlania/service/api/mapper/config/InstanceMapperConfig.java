/*
 * MapStruct configuration for turning a class's metadata plus a live object into API data. The
 * class mapping copies id, name and the property list. Each property is then mapped with the class
 * metadata and the object passed along as context, so its value can be read from that object.
 */
package com.garlania.service.api.mapper.config;

import com.garlania.service.api.ApiClassData;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;

import org.mapstruct.Context;
import org.mapstruct.MapperConfig;
import org.mapstruct.Mapping;
import org.mapstruct.MappingInheritanceStrategy;
import org.mapstruct.Mappings;

@MapperConfig(mappingInheritanceStrategy = MappingInheritanceStrategy.AUTO_INHERIT_FROM_CONFIG)
public abstract class InstanceMapperConfig {
    
    @Mappings({
            // The two @Context parameters are not mapped themselves. MapStruct hands them on to
            // each nested property mapping, which is how every property sees the same class
            // metadata and object.
            @Mapping(source = "classId", target = "id"),
            @Mapping(source = "className", target = "name"),
            @Mapping(source = "properties", target = "propertiesList")
    })
    protected abstract ApiClassData instanceToApiClassData(ClassMetadata classMetadata,
                                                                       @Context ClassMetadata classMetadata2,
                                                                       @Context Object instance);

    @Mappings({
            @Mapping(source = "propertyName", target = "key"),
            @Mapping(target = "value", expression = "java(ValueToApiMapper.getAPIValue(classMetadata1, propertyMetadata, instance))")
    })
    protected abstract ApiClassData.ApiPropertyData propertyToApiPropertyData(PropertyMetadata propertyMetadata,
                                                                              @Context ClassMetadata classMetadata,
                                                                              @Context Object instance);

}
