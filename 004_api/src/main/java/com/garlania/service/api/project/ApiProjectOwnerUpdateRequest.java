/*
 * Request body naming the user id of a project's new owner.
 */
package com.garlania.service.api.project;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiProjectOwnerUpdateRequest {
    public Long ownerUserId;
}
