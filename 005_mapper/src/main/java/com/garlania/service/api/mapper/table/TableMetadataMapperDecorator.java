/*
 * Wraps a plain TableMetadataMapper and adds to its results. The table mapping gets its properties
 * list by mapping each column through this class's own property method. That method lets the
 * delegate convert the column, then switches combo editors to their small variants when the column
 * has no options supplier.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ATableData;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.EditorEnum;

import java.util.stream.Collectors;

public abstract class TableMetadataMapperDecorator implements TableMetadataMapper {

    /**
     * The undecorated mapper, which does the field-by-field copying.
     */
    private final TableMetadataMapper delegate;

    public TableMetadataMapperDecorator(TableMetadataMapper delegate) {
        this.delegate = delegate;
    }

    @Override
    public ApiTableMetadata tableDataToApiTableMetadata(ATableData<?, ?, ?> classMetadata) {
        // The delegate fills name, id and buttons. classMetadata must be non-null, because the
        // delegate returns null for null input and data is dereferenced next.
        ApiTableMetadata data = delegate.tableDataToApiTableMetadata(classMetadata);
        // Calls this class's own property method rather than the delegate's, so each column passes
        // through the combo editor adjustment.
        data.properties = classMetadata.getProperties().stream().map(p -> propertyMetadataToApiPropertyMetadata(p)).collect(Collectors.toList());
        return data;
    }

    @Override
    public ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata propertyMetadata) {
        // propertyMetadata must be non-null, because the delegate returns null for it and editor
        // is read next.
        ApiClassMetadata.ApiPropertyMetadata apiPropertyMetadata = delegate.propertyMetadataToApiPropertyMetadata(propertyMetadata);

        // combo columns without an options supplier use the small combo editor
        if (apiPropertyMetadata.editor == EditorEnum.COMBO && ((ColumnData<?>)propertyMetadata).getComboOptionsSupplier() == null) {
            // Example: a COMBO column with a null supplier becomes COMBO_SMALL, while one with a
            // supplier stays COMBO. The ColumnData cast only runs after the editor check, so
            // non-combo properties need not be ColumnData.
            apiPropertyMetadata.editor = EditorEnum.COMBO_SMALL;
        }
        // The same rule applies to multi-select: COMBO_MULTI without a supplier becomes
        // COMBO_MULTI_SMALL. Every other editor passes through unchanged.
        if (apiPropertyMetadata.editor == EditorEnum.COMBO_MULTI && ((ColumnData<?>)propertyMetadata).getComboOptionsSupplier() == null) {
            apiPropertyMetadata.editor = EditorEnum.COMBO_MULTI_SMALL;
        }

        return apiPropertyMetadata;
    }
}
