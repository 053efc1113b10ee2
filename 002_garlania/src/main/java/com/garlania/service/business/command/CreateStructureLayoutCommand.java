/*
 * Saves a new structure layout through its repository on execute and deletes it by id on undo. The
 * command generates its own random UUID, and init registers one "structure-layout" change model.
 */
package com.garlania.service.business.command;

import com.garlania.data.scenario.structure.StructureLayout;
import com.garlania.service.repository.StructureLayoutRepository;

import java.util.UUID;

public class CreateStructureLayoutCommand extends AbstractCommand {
	
	private StructureLayout structureLayout;
	private StructureLayoutRepository repository;
	
	public CreateStructureLayoutCommand(StructureLayout structureLayout, StructureLayoutRepository repository) {
		this.structureLayout = structureLayout;
		this.repository = repository;
		this.commandUUID = String.valueOf(UUID.randomUUID());
	}

	@Override
	public void init() {
		addChangeModel(ChangeModel.builder().type("structure-layout").build());
	}

	@Override
	public void execute() {
		repository.save(structureLayout);
		// This runs after save so the layout has an id to copy into every execute change model.
		getChangeModel(CommandOperation.EXECUTE).forEach(m -> m.setLayoutId(structureLayout.getId()));
	}

	@Override
	public void undo() {
		repository.deleteById(structureLayout.getId());
	}

}
