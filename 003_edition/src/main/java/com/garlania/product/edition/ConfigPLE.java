/*
 * Supplies a Spring-managed BusinessConfiguration whose answers are fixed to the PLE edition.
 */
package com.garlania.product.edition;

import com.garlania.service.business.BusinessConfiguration;

import org.springframework.stereotype.Component;

@Component
public class ConfigPLE implements BusinessConfiguration {

	@Override
	public boolean isPLE() {
		// Constant answer that agrees with getType returning Type.PLE.
		return true;
	}

	@Override
	public Type getType() {
		return Type.PLE;
	}

}
