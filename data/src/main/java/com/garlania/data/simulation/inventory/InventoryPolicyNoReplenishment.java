package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Sells the initial stock only. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyNoReplenishment extends AInventoryPolicyType {

}
