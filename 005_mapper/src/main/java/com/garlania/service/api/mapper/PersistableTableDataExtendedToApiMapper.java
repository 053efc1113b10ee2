/*
 * Maps table metadata to ApiTableMetadata, taking id from getId() and name from the table display
 * name, with the short form registered separately.
 */
package com.garlania.service.api.mapper;

import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.meta.table.PersistableTableData;

import org.modelmapper.PropertyMap;

public class PersistableTableDataExtendedToApiMapper extends PropertyMap<PersistableTableData, ApiTableMetadata> {

	@Override
	protected void configure() {
		map(source.getId(), destination.id);
		map(source.getTableDisplayName(), destination.name);
	}

}
