/*
 * MapStruct mapper from custom type metadata to API class metadata that copies classId to id and
 * className to name. Property metadata follows the rules inherited from ClassMetadataMapperConfig,
 * so each property's name and text become id and name.
 */
package com.garlania.service.api.mapper.customtype;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.mapper.config.ClassMetadataMapperConfig;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.customtype.CustomTypeMetadata;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(config = ClassMetadataMapperConfig.class)
public interface CustomTypeMetadataMapper {

    CustomTypeMetadataMapper INSTANCE = Mappers.getMapper(CustomTypeMetadataMapper.class);

    @Mappings({
            @Mapping(source = "classId", target = "id"),
            @Mapping(source = "className", target = "name")
    })
    ApiClassMetadata classMetadataToApiClassMetadata(CustomTypeMetadata property);

    ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata property);
}
