/*
 * Concrete form of the custom type instance mapper. It copies the class id and name, then builds
 * one API property per property metadata, each with its key, editor name, editable flag and a
 * value read from the shared instance through ValueToApiMapper.
 */
package com.garlania.service.api.mapper.customtype;

import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;

import java.util.ArrayList;
import java.util.List;

public class CustomTypeInstanceMapperImpl extends CustomTypeInstanceMapper {

    @Override
    protected ApiClassData instanceToApiClassData(ClassMetadata classMetadata, ClassMetadata classMetadata2, Object instance) {
        if ( classMetadata == null ) {
            return null;
        }

        ApiClassData apiClassData = new ApiClassData();

        apiClassData.id = classMetadata.getClassId();
        apiClassData.name = classMetadata.getClassName();
        // Properties are mapped with classMetadata2 and the instance as context, not with
        // classMetadata; the public entry point passes the same metadata for both.
        apiClassData.propertiesList = propertyMetadataListToApiPropertyDataList( classMetadata.getProperties() , classMetadata2 , instance );

        return apiClassData;
    }

    @Override
    protected ApiClassData.ApiPropertyData propertyToApiPropertyData(PropertyMetadata propertyMetadata, ClassMetadata classMetadata1, Object instance) {
        if ( propertyMetadata == null ) {
            return null;
        }

        ApiClassData.ApiPropertyData apiPropertyData = new ApiClassData.ApiPropertyData();

        apiPropertyData.key = propertyMetadata.getPropertyName();
        // The editor is stored by its enum name and stays unset when no editor is defined.
        if ( propertyMetadata.getEditor() != null ) {
            apiPropertyData.editor = propertyMetadata.getEditor().name();
        }
        apiPropertyData.editable = propertyMetadata.isEditable();

        apiPropertyData.value = ValueToApiMapper.getAPIValue( classMetadata1, propertyMetadata, instance );

        return apiPropertyData;
    }

    /**
     * A null list gives null. Otherwise the result has the same size and order as the input, and a
     * null element maps to a null entry because the element mapping returns null for it.
     */
    protected List<ApiClassData.ApiPropertyData> propertyMetadataListToApiPropertyDataList(List<? extends PropertyMetadata> list, ClassMetadata classMetadata1, Object instance) {
        if ( list == null ) {
            return null;
        }

        List<ApiClassData.ApiPropertyData> list1 = new ArrayList<>( list.size() );
        for ( PropertyMetadata propertyMetadata : list ) {
            list1.add( propertyToApiPropertyData( propertyMetadata, classMetadata1 , instance) );
        }

        return list1;
    }
}
