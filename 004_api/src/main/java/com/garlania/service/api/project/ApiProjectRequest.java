/*
 * Request body for a project name, mutable through setters; validation rejects blank names and
 * names above 256 characters.
 */
package com.garlania.service.api.project;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
public class ApiProjectRequest {
    @NotBlank
    @Size(min = 1, max = 256)
    public String name;
}
