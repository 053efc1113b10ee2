/*
 * Maps table column metadata to its API form: the property name becomes id, the display text
 * becomes name, and the editor is copied, while any other destination fields are left to
 * ModelMapper's implicit matching.
 */
package com.garlania.service.api.mapper;

import com.garlania.service.api.table.ApiPersistableColumnMetadata;
import com.garlania.service.meta.table.PersistableColumnData;

import org.modelmapper.PropertyMap;

public class PersistableColumnDataToApiMapper extends PropertyMap<PersistableColumnData, ApiPersistableColumnMetadata> {

	@Override
	protected void configure() {
		map(source.getPropertyName(), destination.id);
		map(source.getPropertyText(), destination.name);
		map(source.getEditor(), destination.editor);
	}
	
}
