/*
 * Concrete form of the custom type metadata mapper. The class mapping copies id and name and
 * builds the property list, turning each property into its API form through
 * propertyMetadataToApiPropertyMetadata.
 */
package com.garlania.service.api.mapper.customtype;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.customtype.CustomTypeMetadata;
import com.garlania.service.meta.customtype.CustomTypePropertyMetadata;

import java.util.ArrayList;
import java.util.List;

public class CustomTypeMetadataMapperImpl implements CustomTypeMetadataMapper {

    @Override
    public ApiClassMetadata classMetadataToApiClassMetadata(CustomTypeMetadata classMetadata) {
        // A null metadata gives null rather than an empty object.
        if ( classMetadata == null ) {
            return null;
        }

        ApiClassMetadata apiClassMetadata = new ApiClassMetadata();

        apiClassMetadata.id = classMetadata.getClassId();
        apiClassMetadata.name = classMetadata.getClassName();
        apiClassMetadata.properties = customTypePropertyMetadataListToApiPropertyMetadataList( classMetadata.getProperties() );

        return apiClassMetadata;
    }

    @Override
    public ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata propertyMetadata) {
        if ( propertyMetadata == null ) {
            return null;
        }

        ApiClassMetadata.ApiPropertyMetadata apiPropertyMetadata = new ApiClassMetadata.ApiPropertyMetadata();

        // Property name becomes id and property text becomes name. The editor is copied as is
        // here, unlike the instance mapper, which stores the editor's name string.
        apiPropertyMetadata.id = propertyMetadata.getPropertyName();
        apiPropertyMetadata.name = propertyMetadata.getPropertyText();
        apiPropertyMetadata.editor = propertyMetadata.getEditor();
        // The sortable, filterable, editable and nullable flags are copied one to one.
        apiPropertyMetadata.sortable = propertyMetadata.isSortable();
        apiPropertyMetadata.filterable = propertyMetadata.isFilterable();
        apiPropertyMetadata.editable = propertyMetadata.isEditable();
        apiPropertyMetadata.nullable = propertyMetadata.isNullable();

        return apiPropertyMetadata;
    }

    /**
     * Keeps the size and order of the input. A null list gives null, and a null element yields a
     * null entry because the element mapping returns null for it.
     */
    protected List<ApiClassMetadata.ApiPropertyMetadata> customTypePropertyMetadataListToApiPropertyMetadataList(List<CustomTypePropertyMetadata> list) {
        if ( list == null ) {
            return null;
        }

        List<ApiClassMetadata.ApiPropertyMetadata> list1 = new ArrayList<>( list.size() );
        for ( CustomTypePropertyMetadata customTypePropertyMetadata : list ) {
            list1.add( propertyMetadataToApiPropertyMetadata( customTypePropertyMetadata ) );
        }

        return list1;
    }
}
