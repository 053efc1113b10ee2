/*
 * Declares a MapStruct mapper that turns table rows into API class data, one ApiClassData per row.
 * Each row has a property entry for every column of the table metadata. The same table metadata
 * and row object are passed down as @Context to every nested mapping, so each column can read its
 * value, editor and editability for that row. The public methods wrap the protected abstract
 * mappings and reuse the shared INSTANCE for every row.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.data.util.ITableDataSource;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.config.InstanceMapperConfig;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.TableData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(config = InstanceMapperConfig.class, imports = ValueToApiMapper.class)
public abstract class InternalTableDataMapper {

    /**
     * Mappers.getMapper loads InternalTableDataMapperImpl. This field is not final, so it can be
     * reassigned.
     */
    public static InternalTableDataMapper INSTANCE = Mappers.getMapper(InternalTableDataMapper.class);

    /**
     * totalCount is stored as given and does not depend on list.size(). Each element is mapped
     * separately with the same metadata, and the results keep the list's order.
     */
    public ApiTableData instanceToApiTableData(TableData<ITableDataSource> classMetadata, List<? extends ITableDataSource> list, long totalCount) {
        ApiTableData apiTableData = new ApiTableData();
        apiTableData.totalEntityCount = totalCount;
        apiTableData.entityList = list.stream().map(p -> INSTANCE.instanceToApiClassData(classMetadata, p)).collect(Collectors.toList());
        return apiTableData;
    }

    public ApiClassData instanceToApiClassData(TableData<ITableDataSource> classMetadata, ITableDataSource instance) {
        ApiClassData data = instanceToApiClassData(classMetadata, classMetadata, instance);
        return data;
    }

    @Mappings({
            @Mapping(target = "name", source = "tableDisplayName"),
            @Mapping(source = "properties", target = "propertiesList")
    })
    protected abstract ApiClassData instanceToApiClassData(TableData<ITableDataSource>classMetadata, @Context TableData<ITableDataSource> context, @Context Object instance);

    /**
     * The editor becomes the string form of the column's custom editor for this row, or null when
     * it has none. editable is also decided per row.
     */
    @Mappings({
            @Mapping(target = "editor", expression = "java(propertyMetadata.getCustomEditor(instance) != null ? propertyMetadata.getCustomEditor(instance).toString() : null)"),
            @Mapping(target = "editable", expression = "java(propertyMetadata.isValueEditable(instance))")})
    protected abstract ApiClassData.ApiPropertyData propertyToApiPropertyData(ColumnData<ITableDataSource> propertyMetadata, @Context TableData<ITableDataSource> context, @Context Object instance);

    /**
     * Maps the column list for propertiesList, carrying the same context and row into each element
     * mapping.
     */
    protected abstract ArrayList<ApiClassData.ApiPropertyData> columnDataListToApiPropertyDataList(List<ColumnData<ITableDataSource>> list, @Context TableData<ITableDataSource> context, @Context Object instance);

}
