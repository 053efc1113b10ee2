/*
 * Carries a collapse-group request whose row id, type and table properties sit in a nested body,
 * with shortcuts that read type and row id from it.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ApiTableCollapseGroupRequest {

    private ApiTableCollapseGroupRequestBody body;

    /**
     * Requires a non-null body; containsParameters tests the same values without dereferencing
     * null.
     */
    public String getType() {
        return body.getType();
    }

    public String getRowId() {
        return body.getRowId();
    }

    /**
     * True only when body, type and row id are all present; tableProperties is not checked.
     */
    public boolean containsParameters() {
        return body != null && body.getType() != null && body.getRowId() != null;
    }

    public void setBody(ApiTableCollapseGroupRequestBody body) {
        this.body = body;
    }

    public ApiTableCollapseGroupRequestBody getBody() {
        return body;
    }

    @Getter
    @Setter
    private static class ApiTableCollapseGroupRequestBody {
        private String rowId;
        private ApiTableProperties tableProperties;
        private String type;
    }
}
