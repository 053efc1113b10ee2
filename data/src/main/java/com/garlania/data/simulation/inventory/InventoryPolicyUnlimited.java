package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Infinite stock: every order is served at once, nothing is replenished. */
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicyUnlimited extends AInventoryPolicyType {

}
