/*
 * Pairs a row id with an index. Lombok gives value equality, hashing and toString over both
 * fields, and either may be null.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiIdIndexObject {
    public Long id;
    public Integer index;
}
