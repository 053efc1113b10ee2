/*
 * Project carrying an id, a name, and lists of scenarios, units and icons; the Lombok all-args
 * constructor takes them in declaration order, so reordering fields changes its signature.
 */
package com.garlania.service.api.project;

import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.scenario.Scenario;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiProject {
    public Long id;
    public String name;
    private List<Scenario> scenarios;
    private List<ProjectUnit> units;
    private List<Icon> icons;
}
