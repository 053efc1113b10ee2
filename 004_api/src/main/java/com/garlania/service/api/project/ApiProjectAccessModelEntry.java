/*
 * Immutable pairing of a project id and a user id, built through the Lombok builder or
 * constructor.
 */
package com.garlania.service.api.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiProjectAccessModelEntry {
    private Long projectId;
    private Long userId;
}
