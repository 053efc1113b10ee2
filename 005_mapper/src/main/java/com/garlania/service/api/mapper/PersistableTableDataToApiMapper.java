/*
 * Maps the same table metadata source as the extended mapper to the short API form, carrying the
 * id, the display name as name and the basic flag.
 */
package com.garlania.service.api.mapper;

import com.garlania.service.api.table.ApiPersistableTableMetadataShort;
import com.garlania.service.meta.table.PersistableTableData;

import org.modelmapper.PropertyMap;

public class PersistableTableDataToApiMapper extends PropertyMap<PersistableTableData, ApiPersistableTableMetadataShort> {

	@Override
	protected void configure() {
		map(source.getId(), destination.id);
		map(source.getTableDisplayName(), destination.name);
		map(source.isBasic(), destination.basic);
	}

}
