/*
 * Top level of the routing reply, mapping the JSON paths array, which is null when absent.
 */
package com.garlania.service.business.restclients.routes.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class AlxRoutesResponse {
    @SerializedName("paths")
    private List<AlxRoutesPath> paths;
}
