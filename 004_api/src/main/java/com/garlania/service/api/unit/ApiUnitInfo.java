/*
 * Public-field view of a measurement unit, with its type, default, system and enabled flags, and
 * owning project.
 */
package com.garlania.service.api.unit;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiUnitInfo {

    public String id;
    public String name;
    public String type;
    public boolean isDefault;
    public boolean isSystem;
    public boolean isEnabled;
    public Long projectId;
}
