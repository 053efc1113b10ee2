/*
 * Request body carrying a list of processes to terminate; Lombok supplies both constructors,
 * accessors, equals, hashCode and toString.
 */
package com.garlania.service.api.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
public class ApiProcessTerminateRequest {
    public List<ApiProcess> processes;
}
