/*
 * Copies table and column metadata field by field into API metadata, with no adjustment of
 * editors. The table mapping sets name, id and buttons, but not properties. Buttons go through a
 * list helper that calls the interface's default buttonToApiButton for each button.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.table.ApiButtonMetadata;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ATableData;
import com.garlania.service.meta.table.ButtonEnum;

import java.util.ArrayList;
import java.util.List;

public class TableMetadataMapperImpl_ implements TableMetadataMapper {

    @Override
    public ApiTableMetadata tableDataToApiTableMetadata(ATableData<?, ?, ?> classMetadata) {
        // Null metadata yields null, which the decorator then dereferences.
        if ( classMetadata == null ) {
            return null;
        }

        ApiTableMetadata apiTableMetadata = new ApiTableMetadata();

        apiTableMetadata.name = classMetadata.getTableDisplayName();
        apiTableMetadata.id = classMetadata.getId();
        // Each button is converted by buttonToApiButton, so every resulting button is enabled.
        apiTableMetadata.buttons = buttonEnumListToApiButtonMetadataList( classMetadata.getButtons() );

        return apiTableMetadata;
    }

    @Override
    public ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata propertyMetadata) {
        if ( propertyMetadata == null ) {
            return null;
        }

        ApiClassMetadata.ApiPropertyMetadata apiPropertyMetadata = new ApiClassMetadata.ApiPropertyMetadata();

        // The API id is the property name and the API name is the property's display text.
        apiPropertyMetadata.id = propertyMetadata.getPropertyName();
        apiPropertyMetadata.name = propertyMetadata.getPropertyText();
        // The editor is copied unchanged. The decorator may later switch COMBO or COMBO_MULTI to
        // its small variant.
        apiPropertyMetadata.editor = propertyMetadata.getEditor();
        apiPropertyMetadata.sortable = propertyMetadata.isSortable();
        apiPropertyMetadata.filterable = propertyMetadata.isFilterable();
        apiPropertyMetadata.editable = propertyMetadata.isEditable();
        apiPropertyMetadata.nullable = propertyMetadata.isNullable();

        return apiPropertyMetadata;
    }

    /**
     * A null button list maps to null buttons rather than an empty list.
     */
    protected List<ApiButtonMetadata> buttonEnumListToApiButtonMetadataList(List<ButtonEnum> list) {
        if ( list == null ) {
            return null;
        }

        // Presized to the button count, since exactly one entry is added per button in list order.
        List<ApiButtonMetadata> list1 = new ArrayList<ApiButtonMetadata>( list.size() );
        for ( ButtonEnum buttonEnum : list ) {
            // A null button inside the list throws NullPointerException in buttonToApiButton.
            list1.add( buttonToApiButton( buttonEnum ) );
        }

        return list1;
    }
}
