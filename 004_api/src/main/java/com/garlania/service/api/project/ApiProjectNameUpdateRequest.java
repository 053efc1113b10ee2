/*
 * Request body for renaming a project, validated when bound with Jakarta Validation.
 */
package com.garlania.service.api.project;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiProjectNameUpdateRequest {
    /**
     * Rejects null, empty or whitespace-only names and names longer than 256 characters.
     */
    @NotBlank
    @Size(min = 1, max = 256)
    public String name;
}
