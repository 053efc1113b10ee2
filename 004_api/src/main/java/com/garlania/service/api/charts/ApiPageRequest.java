/*
 * Carries a page name that validation requires to hold at least one non-whitespace character and
 * at most 255 characters.
 */
package com.garlania.service.api.charts;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiPageRequest {
    @Size(max = 255)
    @NotBlank
    public String name;
}
