/*
 * Declares a MapStruct mapper that turns persistable entities into API class data, with a property
 * entry for each column of the table metadata. The metadata and the entity are passed as @Context
 * to every nested mapping. After the generic mapping, the public entry point replaces the id with
 * the entity's own id. It then derives the excluded flag from the entry keyed "inclusionType".
 */
package com.garlania.service.api.mapper.table;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.config.InstanceMapperConfig;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;

import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(config = InstanceMapperConfig.class, imports = ValueToApiMapper.class)
public abstract class PersistableDataMapper {

    /**
     * Mappers.getMapper loads PersistableDataMapperImpl, which each row conversion uses.
     */
    public final static PersistableDataMapper INSTANCE = Mappers.getMapper(PersistableDataMapper.class);

    /**
     * totalCount is stored unchanged. Each entity is mapped on its own through INSTANCE, keeping
     * the list order.
     */
    public ApiTableData instanceToApiTableData(PersistableTableData<IPersistable> classMetadata, List<? extends IPersistable> persistables, long totalCount) {
    ApiTableData apiTableData = new ApiTableData();
    apiTableData.totalEntityCount = totalCount;
    apiTableData.entityList = persistables.stream().map(p -> INSTANCE.instanceToApiClassData(classMetadata, p)).collect(Collectors.toList());
    return apiTableData;
}

    public ApiClassData instanceToApiClassData(PersistableTableData<IPersistable> classMetadata, IPersistable instance) {
        ApiClassData data = instanceToApiClassData(classMetadata, classMetadata, instance);
        // This overwrites the class id set by the abstract mapping with the entity's id as a
        // string, so instance.getId() must be non-null.
        data.id = instance.getId().toString();

        // propertiesList must be non-null at this point. If several entries have the key
        // "inclusionType", findAny may return any one of them.
        ApiClassData.ApiPropertyData inclusionProperty = data.propertiesList.stream()
                .filter(prop -> prop.key.equals("inclusionType"))
                .findAny().orElse(null);
        // With no inclusionType column, excluded stays null. Otherwise the column's value must be
        // an ApiIdNameObject. If its id equals InclusionType.Exclude.name(), excluded is TRUE; any
        // other id gives FALSE.
        data.excluded = ( inclusionProperty == null ) ? null :
                Boolean.valueOf(((ApiIdNameObject)inclusionProperty.value).id.equals(InclusionType.Exclude.name()));
        return data;
    }

    @Mappings({
            @Mapping(source = "tableDisplayName", target = "name"),
            @Mapping(source = "properties", target = "propertiesList")
    })
    protected abstract ApiClassData instanceToApiClassData(PersistableTableData<IPersistable>classMetadata, @Context PersistableTableData<IPersistable> context, @Context Object instance);

    /**
     * The editor is the string form of the column's custom editor for this entity, or null when it
     * has none. editable is evaluated per entity.
     */
    @Mappings({
            @Mapping(target = "editor", expression = "java(propertyMetadata.getCustomEditor(instance) != null ? propertyMetadata.getCustomEditor(instance).toString() : null)"),
            @Mapping(target = "editable", expression = "java(propertyMetadata.isValueEditable(instance))")
    })
    protected abstract ApiClassData.ApiPropertyData propertyToApiPropertyData(PersistableColumnData<IPersistable> propertyMetadata, @Context PersistableTableData<IPersistable> context, @Context Object instance);

    /**
     * Maps the column list into propertiesList, using the same context and entity for every
     * element.
     */
    protected abstract List<ApiClassData.ApiPropertyData> propertyMetadataListToApiPropertyDataList(List<PersistableColumnData<IPersistable>> list, @Context PersistableTableData<IPersistable> context, @Context Object instance);

}
