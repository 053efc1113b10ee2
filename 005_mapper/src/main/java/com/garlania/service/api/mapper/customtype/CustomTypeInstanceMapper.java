/*
 * Maps a custom type's wrapped instance into API class data by the rules inherited from
 * InstanceMapperConfig. The public entry point unwraps the instance, and the generated subclass
 * fills in the abstract methods.
 */
package com.garlania.service.api.mapper.customtype;

import com.garlania.data.custom_type.CustomType;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.config.InstanceMapperConfig;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(imports = ValueToApiMapper.class, config = InstanceMapperConfig.class)
public abstract class CustomTypeInstanceMapper {

    /**
     * Obtained once through MapStruct's factory, which loads the generated implementation class;
     * the field is public and not final.
     */
    public static CustomTypeInstanceMapper INSTANCE = Mappers.getMapper(CustomTypeInstanceMapper.class);

    public ApiClassData instanceToApiData(ClassMetadata cm, CustomType<?> ct) {
        // The same metadata is passed twice, once as the mapped source and once as context. This
        // lets each property mapping read its value from ct's instance against that class.
        final ApiClassData apiClassData = instanceToApiClassData(cm, cm, ct.getInstance());

        return apiClassData;
    }

    protected abstract ApiClassData instanceToApiClassData(ClassMetadata classMetadata,
                                                        @Context ClassMetadata classMetadata2,
                                                        @Context Object instance);

    protected abstract ApiClassData.ApiPropertyData propertyToApiPropertyData(PropertyMetadata propertyMetadata,
                                              @Context ClassMetadata classMetadata,
                                              @Context Object instance);

}
