/*
 * Implements the abstract mappings of PersistableDataMapper. The class-level method sets name and
 * class id and maps the column list. The list method converts each column for the same entity, and
 * each column's value is resolved through ValueToApiMapper.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.data.IPersistable;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;

import java.util.ArrayList;
import java.util.List;

public class PersistableDataMapperImpl extends PersistableDataMapper {

    @Override
    protected ApiClassData instanceToApiClassData(PersistableTableData<IPersistable> classMetadata, PersistableTableData<IPersistable> context, Object instance) {
        // Null metadata returns null. The public wrapper then dereferences the result, so it needs
        // non-null metadata.
        if ( classMetadata == null ) {
            return null;
        }

        ApiClassData apiClassData = new ApiClassData();

        apiClassData.name = classMetadata.getTableDisplayName();
        apiClassData.propertiesList = propertyMetadataListToApiPropertyDataList( classMetadata.getProperties(), context, instance );
        // This id is the class id. PersistableDataMapper.instanceToApiClassData replaces it with
        // the entity id afterwards.
        apiClassData.id = classMetadata.getClassId();

        return apiClassData;
    }

    @Override
    protected ApiClassData.ApiPropertyData propertyToApiPropertyData(PersistableColumnData<IPersistable> propertyMetadata, PersistableTableData<IPersistable> context, Object instance ) {
        if ( propertyMetadata == null ) {
            return null;
        }

        ApiClassData.ApiPropertyData apiPropertyData = new ApiClassData.ApiPropertyData();

        apiPropertyData.key = propertyMetadata.getPropertyName();
        // The raw-type cast lets getCustomEditor and isValueEditable take the plain Object
        // instance. The editor is looked up twice and becomes null when there is none.
        apiPropertyData.editor = ((PersistableColumnData) propertyMetadata).getCustomEditor(instance) != null ? ((PersistableColumnData) propertyMetadata).getCustomEditor(instance).toString() : null ;
        apiPropertyData.editable = ((PersistableColumnData) propertyMetadata).isValueEditable(instance);
        // The value is produced by ValueToApiMapper from the table metadata, the column and the
        // entity.
        apiPropertyData.value = ValueToApiMapper.getAPIValue(context, propertyMetadata, instance);

        return apiPropertyData;
    }

    @Override
    protected List<ApiClassData.ApiPropertyData> propertyMetadataListToApiPropertyDataList(List<PersistableColumnData<IPersistable>> list, PersistableTableData<IPersistable> context, Object instance) {
        // A null column list yields a null propertiesList, and the inclusionType lookup in the
        // caller then fails on it.
        if ( list == null ) {
            return null;
        }

        // Presized to the column count, since exactly one entry is added per column.
        List<ApiClassData.ApiPropertyData> list1 = new ArrayList<ApiClassData.ApiPropertyData>( list.size() );
        // Entries keep the column order. A null column gives a null entry.
        for ( PersistableColumnData<IPersistable> persistableColumnData : list ) {
            list1.add( propertyToApiPropertyData( persistableColumnData, context, instance ) );
        }

        return list1;
    }

}
