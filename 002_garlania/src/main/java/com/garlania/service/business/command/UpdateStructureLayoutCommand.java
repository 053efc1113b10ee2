/*
 * Replaces the stored structure layout with a new API snapshot and restores an older snapshot on
 * undo. Both directions map the snapshot to an entity with the mapper and save it through the
 * repository. init registers a single "structure-layout" change model. Unlike commands that
 * receive an id, this one generates its own.
 */
package com.garlania.service.business.command;

import com.garlania.service.api.structure.ApiStructureLayout;
import com.garlania.service.business.presentation.structure.StructureLayoutMapper;
import com.garlania.service.repository.StructureLayoutRepository;

import java.util.UUID;

public class UpdateStructureLayoutCommand extends AbstractCommand{
    private ApiStructureLayout newLayout;
    private ApiStructureLayout oldLayout;

    private StructureLayoutRepository repository;
    private StructureLayoutMapper mapper;

    public UpdateStructureLayoutCommand(ApiStructureLayout newLayout,
                                        ApiStructureLayout oldLayout,
                                        StructureLayoutRepository repository,
                                        StructureLayoutMapper mapper) {
        this.newLayout = newLayout;
        this.oldLayout = oldLayout;
        this.repository = repository;
        this.mapper = mapper;
        // A random UUID, so each instance gets a distinct command id.
        this.commandUUID = String.valueOf(UUID.randomUUID());
    }

    @Override
    public void init() {
        this.addChangeModel(
                ChangeModel.builder()
                        .type("structure-layout")
                        .build());
    }

    @Override
    public void execute() {
        // The whole new layout is written in one save, not field by field.
        repository.save(mapper.mapToEntity(newLayout));
    }

    @Override
    public void undo() {
        // Undo writes back the full old snapshot given at construction, so its result depends only
        // on that argument.
        repository.save(mapper.mapToEntity(oldLayout));
    }
}
