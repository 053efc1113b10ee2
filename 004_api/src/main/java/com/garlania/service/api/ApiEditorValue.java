/*
 * Carries the editor and value shared by the records of a multi-edit, each null when there is none
 * in common, plus a nullable flag and a message. Lombok adds the builder, equals, hashCode,
 * toString and the empty and all-field constructors.
 */
package com.garlania.service.api;

import com.garlania.service.meta.table.EditorEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "Editor-value pair for multi-edit")
public class ApiEditorValue {
    /**
     * Sets only editor and value, so nullable and message keep their null initial values.
     */
    public ApiEditorValue(EditorEnum editor, Object value) {
        this.editor = editor;
        this.value = value;
    }

    /**
     * Common editor
     */
    @Schema(description = "Common editor or 'null' if there is no common editor")
    public EditorEnum editor;

    /**
     * Common value
     */
    @Schema(description = "Common value or 'null' if there is no common value")
    public Object value;

    /**
     * If the field can be null
     */
    @Schema(description = "Common value or 'null' if there is no common value")
    public Boolean nullable = null;

    /**
     * If anything went wrong
     */
    @Schema(description = "Common value or 'null' if there is no common value")
    public String message = null;
}
