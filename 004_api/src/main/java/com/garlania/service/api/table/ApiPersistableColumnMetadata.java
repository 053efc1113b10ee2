package com.garlania.service.api.table;

import com.garlania.service.meta.table.EditorEnum;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A column of a table of scenario objects.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiPersistableColumnMetadata {

    /**
     * Id of the column: the name of the property it shows
     */
    public String id;

    /**
     * Display name of the column
     */
    public String name;

    /**
     * Editor of the column's cells
     */
    public EditorEnum editor;
}
