package com.garlania.service.api.run;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Structure used for deleting multiple runs at once.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiDeleteRunRequest {
    private List<Long> ids;

    /**
     * A null list counts as empty too, so callers need no separate null check.
     */
    public boolean isEmpty() {
        return ids == null || ids.isEmpty();
    }
}
