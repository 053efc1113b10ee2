/*
 * Couples a Location with a flag saying whether it is included; nothing here changes either value
 * after construction.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.location.Location;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class LocationInclusion implements IModelObject, ITableDataSource {

    @NotNull private final Location location;

    private final boolean included;

    public LocationInclusion(@NotNull Location location, boolean included) {
        this.location = location;
        this.included = included;
    }

    @NotNull
    public Location getLocation() {
        return location;
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * The id comes straight from the location, and the flag plays no part in it.
     */
    @Override
    public Long getId() {
        return location.getId();
    }
}
