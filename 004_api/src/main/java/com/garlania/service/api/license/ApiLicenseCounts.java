/*
 * Lombok-generated data holder with two nullable Integer counts plus a message and a code string,
 * built through the builder or either constructor.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ApiLicenseCounts {
    public Integer total;
    private Integer free;
    private String message;
    private String code;
}
