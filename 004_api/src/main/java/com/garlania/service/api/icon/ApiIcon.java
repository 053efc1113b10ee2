/*
 * Describes an icon as a facility type plus an RGB colour held in three ints, with public fields
 * and Lombok accessors.
 */
package com.garlania.service.api.icon;

import com.garlania.data.basic.facility.FacilityType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A project icon of a facility type: its colour, whether it is the type's default and whether it
 * is in use.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ApiIcon {

    /**
     * Icon id as a decimal string
     */
    public String id;

    public boolean defaultIcon;

    public boolean isUsing;

    public FacilityType type;

    /**
     * Colour channels as ints; nothing here limits them to 0 to 255.
     */
    public int red;

    public int green;

    public int blue;

    public Long projectId;
}
