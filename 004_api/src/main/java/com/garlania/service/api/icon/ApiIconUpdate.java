/*
 * Data holder of a default-icon flag and three integer red, green and blue values, with Lombok
 * constructors and getters.
 */
package com.garlania.service.api.icon;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ApiIconUpdate {

    public boolean defaultIcon;

    public int red;

    public int green;

    public int blue;

}
