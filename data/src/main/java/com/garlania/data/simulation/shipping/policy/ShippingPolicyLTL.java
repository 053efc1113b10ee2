package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ships as soon as orders wait, in partly loaded vehicles. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicyLTL extends AShippingPolicyType {

}
