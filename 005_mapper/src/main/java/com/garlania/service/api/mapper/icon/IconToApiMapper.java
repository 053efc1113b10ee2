/*
 * A ModelMapper property map that copies an Icon's fields into an ApiIcon, with every field but
 * the id passed across as it is.
 */
package com.garlania.service.api.mapper.icon;

import com.garlania.data.basic.facility.Icon;
import com.garlania.service.api.icon.ApiIcon;

import org.modelmapper.PropertyMap;

public class IconToApiMapper extends PropertyMap<Icon, ApiIcon> {
    @Override
    protected void configure() {
        // The id goes through Long.toString, so the API model carries it as text: for example, 42
        // becomes "42".
        map(Long.toString(source.getId()), destination.id);
        map(source.isDefaultIcon(), destination.defaultIcon);
        map(source.isUsing(), destination.isUsing);
        map(source.getType(), destination.type);
        map(source.getRed(), destination.red);
        map(source.getGreen(), destination.green);
        map(source.getBlue(), destination.blue);
        map(source.getProjectId(), destination.projectId);
    }
}
