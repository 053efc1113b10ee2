package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Orders exactly what each incoming order lacks. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyOnDemand extends AInventoryPolicyType {

}
