/*
 * Adds a data payload to an id-name object; the generated all-args constructor takes only data.
 */
package com.garlania.service.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ApiIdNameDataObject extends ApiIdNameObject {

    /**
     * Attached data
     */
    public Object data;
}
