/*
 * Describes a chart and the properties it exposes. Each property carries an editor kind and flags
 * that control sorting, filtering, editing, grouping and how empty values are shown.
 */
package com.garlania.service.api.charts;

import com.garlania.service.meta.table.EditorEnum;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ApiChartMetadata {

    public String id;

    public String name;

    public ApiChartType type;

    public List<ApiPropertyMetadata> properties;

    /**
     * Field initializers set the defaults: sortable and filterable true, editable, groupable and
     * showEmptyAsNA false. The no-args constructor and the partial constructors keep these
     * defaults for any field they do not set. The Lombok all-args constructor sets every field,
     * editor included.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class ApiPropertyMetadata {

        public String id;

        public String name;

        public EditorEnum editor;

        public boolean sortable = true;

        public boolean filterable = true;

        public boolean editable = false;

        public boolean groupable = false;

        public boolean showEmptyAsNA = false;

        /**
         * The editor stays null and all flags keep their defaults.
         */
        public ApiPropertyMetadata(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Sets the editor only, so all flags keep their defaults.
         */
        public ApiPropertyMetadata(String id, String name, EditorEnum editor) {
            this.id = id;
            this.name = name;
            this.editor = editor;
        }

        /**
         * Leaves the editor null and keeps showEmptyAsNA false.
         */
        public ApiPropertyMetadata(
            String id, String name, boolean sortable, boolean filterable, boolean editable, boolean groupable
        ) {
            this.id = id;
            this.name = name;
            this.sortable = sortable;
            this.filterable = filterable;
            this.editable = editable;
            this.groupable = groupable;
        }

        /**
         * Sets every field except the editor, which stays null.
         */
        public ApiPropertyMetadata(
            String id, String name,
            boolean sortable, boolean filterable, boolean editable, boolean groupable, boolean showEmptyAsNA
        ) {
            this.id = id;
            this.name = name;
            this.sortable = sortable;
            this.filterable = filterable;
            this.editable = editable;
            this.groupable = groupable;
            this.showEmptyAsNA = showEmptyAsNA;
        }
    }
}
