/*
 * Project view returned to a caller, with ownership, current-user id, dates and flags; the
 * all-args constructor follows field order, so reordering fields breaks positional callers.
 */
package com.garlania.service.api.project;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ApiProjectResponse {
    public Long id;
    public String name;
    public Long currentUserId;
    public Long ownerUserId;
    public OffsetDateTime creationDate;
    public OffsetDateTime lastViewedDate;
    public OffsetDateTime deletionDate;
    public Boolean deleted;
    public Boolean accessible;
}
