/*
 * Implements the abstract mappings of InternalTableDataMapper. The class-level method sets the
 * name and the metadata's class id, then maps the column list. The list method maps each column
 * against the same row and context, filling in key, editor, editability and value.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.data.util.ITableDataSource;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.TableData;

import java.util.ArrayList;
import java.util.List;

public class InternalTableDataMapperImpl extends InternalTableDataMapper {

    @Override
    protected ApiClassData instanceToApiClassData(TableData<ITableDataSource> classMetadata, TableData<ITableDataSource> context, Object instance) {
        // Null metadata yields null instead of an exception.
        if ( classMetadata == null ) {
            return null;
        }

        ApiClassData apiClassData = new ApiClassData();

        apiClassData.name = classMetadata.getTableDisplayName();
        apiClassData.propertiesList = columnDataListToApiPropertyDataList( classMetadata.getProperties(), context, instance );
        // The id is the metadata's class id, so every row of one table gets the same value here.
        apiClassData.id = classMetadata.getClassId();

        return apiClassData;
    }

    @Override
    protected ApiClassData.ApiPropertyData propertyToApiPropertyData(ColumnData<ITableDataSource> propertyMetadata, TableData<ITableDataSource> context, Object instance ) {
        if ( propertyMetadata == null ) {
            return null;
        }

        ApiClassData.ApiPropertyData apiPropertyData = new ApiClassData.ApiPropertyData();

        apiPropertyData.key = propertyMetadata.getPropertyName();
        // getCustomEditor is called twice, once for the null check and once for toString. A column
        // with no custom editor gets a null editor.
        apiPropertyData.editor = ((ColumnData) propertyMetadata).getCustomEditor(instance) != null ? ((ColumnData) propertyMetadata).getCustomEditor(instance).toString() : null ;
        apiPropertyData.editable = ((ColumnData) propertyMetadata).isValueEditable(instance);
        // Resolving the value is left to ValueToApiMapper, which is given the table metadata, the
        // column and the row.
        apiPropertyData.value = ValueToApiMapper.getAPIValue(context, propertyMetadata, instance);

        return apiPropertyData;
    }

    @Override
    protected ArrayList<ApiClassData.ApiPropertyData> columnDataListToApiPropertyDataList(List<ColumnData<ITableDataSource>> list, TableData<ITableDataSource> context, Object instance) {
        // A null column list leaves propertiesList null.
        if ( list == null ) {
            return null;
        }

        ArrayList<ApiClassData.ApiPropertyData> arrayList = new ArrayList<ApiClassData.ApiPropertyData>( );
        // One entry per column in list order. A null column produces a null entry in the result.
        for ( ColumnData<ITableDataSource> columnData : list ) {
            arrayList.add( propertyToApiPropertyData( columnData, context, instance ) );
        }

        return arrayList;
    }

}
