/*
 * Contract for objects that accept a LocalizedMessages instance through one setter.
 */
package com.garlania.service.business.experiment.postprocessors;

import com.garlania.service.localization.LocalizedMessages;

public interface WithLocalizedMessages {

	void setLocalizedMessages(LocalizedMessages localizedMessages);

}
