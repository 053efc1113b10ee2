/*
 * Wraps a mutable list of Long ids, with Lombok generating accessors, equality, toString and
 * constructors.
 */
package com.garlania.service.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiIdList {

    /**
     * Ids
     */
    public List<Long> ids;

}
