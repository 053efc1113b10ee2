/*
 * Feasibility-check panel metadata that adds nothing and passes id and name straight to its
 * parent.
 */
package com.garlania.service.api.table;

public class ApiFeasibleCheckPanelMetadata extends ApiValidationPanelMetadata {

    public ApiFeasibleCheckPanelMetadata(String id, String name) {
        super(id, name);
    }
}
