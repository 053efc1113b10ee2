/*
 * Short summary of a persisted table: its id, scenario id, name, size, and the basic and enabled
 * flags. Lombok provides value equality and toString.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiPersistableTableMetadataShort {

    public String id;
    public long scenarioId;
    public String name;
    public boolean basic;
    public boolean enabled;
    public long size;
}
