/*
 * Deletes a structure layout by id on execute and saves it again on undo, using a random command
 * UUID of its own. The layout object is kept from construction, so undo saves that same held
 * object.
 */
package com.garlania.service.business.command;

import com.garlania.data.scenario.structure.StructureLayout;
import com.garlania.service.repository.StructureLayoutRepository;

import java.util.UUID;

public class DeleteStructureLayoutCommand extends AbstractCommand{
	
	private StructureLayout current;
	
	private StructureLayoutRepository repository;
	
	public DeleteStructureLayoutCommand(StructureLayout current, StructureLayoutRepository repository) {
		this.current = current;
		this.repository = repository;
		this.commandUUID = String.valueOf(UUID.randomUUID());
	}

	@Override
	public void init() {
		addChangeModel(ChangeModel.builder().type("structure-layout").build());
	}

	@Override
	public void execute() {
		repository.deleteById(current.getId());
	}

	@Override
	public void undo() {
		repository.save(current);
	}

}
