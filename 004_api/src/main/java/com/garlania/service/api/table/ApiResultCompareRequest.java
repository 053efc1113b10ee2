/*
 * Request listing the resultRcIdList entries to compare, held as an ArrayList. Lombok adds
 * getters, setters and a builder that supports toBuilder.
 */
package com.garlania.service.api.table;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ApiResultCompareRequest {
    private ArrayList<Long> resultRcIdList;
}
