/*
 * Value object holding a language and a file name; Lombok builder, accessors, equality and
 * toString come from the annotations.
 */
package com.garlania.service.api.openapi;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiOpenapiClient {
    private String language;
    private String fileName;
}
