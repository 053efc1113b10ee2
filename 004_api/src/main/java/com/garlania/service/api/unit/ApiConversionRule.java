/*
 * Public-field view of a conversion rule, mapping an amount of one unit to an amount of another
 * within a project.
 */
package com.garlania.service.api.unit;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiConversionRule {

    public String id;
    public String type;
    public double amountFrom;
    public String unitFrom;
    public double amountTo;
    public String unitTo;
    public Long projectId;
    public boolean isSystem;
}
