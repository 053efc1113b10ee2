/*
 * Holds a mutable list of ChangeModel entries that starts empty. The setter stores the given list
 * reference rather than copying it.
 */
package com.garlania.service.services;

import com.garlania.service.business.command.ChangeModel;

import java.util.ArrayList;
import java.util.List;

public class CurrentChanges {

	
	private List<ChangeModel> changeModels = new ArrayList<>();


	public List<ChangeModel> getChangeModels() {
		return changeModels;
	}


	public void setChangeModels(List<ChangeModel> changeModels) {
		this.changeModels = changeModels;
	}
}
