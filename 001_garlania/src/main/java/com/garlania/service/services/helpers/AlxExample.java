/*
 * Plain bean describing one example entry: a name, a scenario type, a message code for its display
 * name, a file name, a help link and a disabled flag. Lombok generates its accessors, equality,
 * toString and both constructors.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.scenario.ScenarioType;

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
@NoArgsConstructor
@AllArgsConstructor
public class AlxExample {
    private String name;
    private ScenarioType scenarioType;
    private String displayNameMessageCode;
    private String fileName;
    private String helpLink;
    private boolean disabled;
}
