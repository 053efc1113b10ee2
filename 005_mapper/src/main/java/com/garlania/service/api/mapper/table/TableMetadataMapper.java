/*
 * Declares a MapStruct mapper from table metadata to API table metadata: name, id, buttons and
 * per-column property metadata. The result for the table-level mapping leaves properties empty;
 * TableMetadataMapperDecorator fills them in by mapping each column. Buttons are converted by the
 * default method, which the list conversion in the implementation calls for each button.
 */
package com.garlania.service.api.mapper.table;

import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.mapper.config.ClassMetadataMapperConfig;
import com.garlania.service.api.table.ApiButtonMetadata;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ATableData;
import com.garlania.service.meta.table.ButtonEnum;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(config = ClassMetadataMapperConfig.class)
public interface TableMetadataMapper {

    /**
     * Mappers.getMapper loads TableMetadataMapperImpl, which is the decorator wrapping
     * TableMetadataMapperImpl_, so callers of INSTANCE get the combo editor adjustment.
     */
    TableMetadataMapper INSTANCE = Mappers.getMapper( TableMetadataMapper.class );

    /**
     * properties is ignored here and filled by the decorator.
     */
    @Mappings({
            @Mapping(target="name", source = "tableDisplayName"),
            @Mapping(target = "properties", ignore = true),
            @Mapping(target = "id", source = "id")
    })
    ApiTableMetadata tableDataToApiTableMetadata(ATableData<?, ?, ?> classMetadata);

    ApiClassMetadata.ApiPropertyMetadata propertyMetadataToApiPropertyMetadata(PropertyMetadata propertyMetadata);

    /**
     * Every button is enabled. Its id is the enum constant name and its name is the i18n text, so
     * a null button throws NullPointerException.
     */
    default ApiButtonMetadata buttonToApiButton(ButtonEnum button) {
        ApiButtonMetadata apiBD = new ApiButtonMetadata();
        apiBD.id = button.name();
        apiBD.name = button.getI18nText();
        apiBD.enabled = true;
        return apiBD;
    }

}
