/*
 * Lombok data holder describing one result option by name, numeric id, description, cmpScenarioId
 * and included and excluded facility lists.
 */
package com.garlania.service.api.result;

import com.garlania.service.api.ApiIdNameObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ApiResultOption {
    private String name;
    private List<ApiIdNameObject> includedFacilityList;
    private List<ApiIdNameObject> excludedFacilityList;
    private String description;
    private String cmpScenarioId;
    private int id;

    /**
     * Unlike the builder and no-args constructor, which leave both facility lists null, this
     * starts them empty.
     */
    public ApiResultOption (String name, int id) {
        this.name = name;
        this.id = id;
        this.includedFacilityList = new ArrayList<>();
        this.excludedFacilityList = new ArrayList<>();
    }

    /**
     * Fallback instance with id 0 and empty facility lists.
     */
    public static ApiResultOption empty() {
        return new ApiResultOption("Not exists", 0);
    }
}
