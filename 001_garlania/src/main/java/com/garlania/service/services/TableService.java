/*
 * Serves table metadata for scenarios and dialogs to the API layer. Scenario table lists come from
 * TableManager's table data filtered to the full look and are enriched with scenario id,
 * enablement and row count. Each table listed that way also triggers a LoadCacheRequest event.
 * Metadata requests are routed by context type to TableManager or DialogService, and the
 * getApiInfo overloads map table data to short API descriptors through ModelMapper.
 */
package com.garlania.service.services;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ContextType;
import com.garlania.service.api.mapper.table.TableMetadataMapper;
import com.garlania.service.api.table.ApiPersistableTableMetadataShort;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableLook;
import com.garlania.service.repository.scenario.ScenarioRepository;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TableService {
	private DialogService dialogService;
	private ScenarioRepository scenarioRepository;
	private final TableManager tableManager;
	private final ModelMapper mapper;
	private final CommandStack commandStack;
	private final ApplicationEventPublisher applicationEventPublisher;

	public TableService(DialogService dialogService, ScenarioRepository scenarioRepository, TableManager tableManager,
			ModelMapper mapper, CommandStack commandStack, ApplicationEventPublisher applicationEventPublisher) {
		this.dialogService = dialogService;
		this.scenarioRepository = scenarioRepository;
		this.tableManager = tableManager;
		this.mapper = mapper;
		this.commandStack = commandStack;
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * Throws ElementNotFoundException for an unknown scenario id. The enablement predicate is
	 * evaluated at call time and the size is a fresh count per table. A cache-load event is
	 * published for every table listed, as a side effect of building the result.
	 */
	public List<ApiPersistableTableMetadataShort> tables(long scenarioId) {
		Scenario scenario = scenarioRepository.findById(scenarioId)
				.orElseThrow(() -> new ManagerException.ElementNotFoundException(scenarioId));
		return tableManager.getTableDatas(scenario.getType()).stream().filter(t -> t.getLook() == TableLook.FULL)
				.map(td -> {
					ApiPersistableTableMetadataShort apiPTD = mapper.map(td, ApiPersistableTableMetadataShort.class);
					apiPTD.scenarioId = scenario.getId();
					apiPTD.enabled = td.getEnablementPredicate().get();
					apiPTD.size = scenarioRepository.countPersistables(scenarioId, td.getDataClass());
					publishCacheLoadRequest(scenarioId, td.getId());
					return apiPTD;
				}).collect(Collectors.toList());
	}

	/**
	 * Covers every scenario type and returns an unmodifiable list of id and display-name pairs for
	 * full-look tables.
	 */
	public List<ApiIdNameObject> tables() {
		return Arrays.stream(ScenarioType.values())
				.flatMap(st -> tableManager.getTableDatas(st).stream())
				.filter(t -> TableLook.FULL == t.getLook())
				.map(t -> new ApiIdNameObject(t.getId(), t.getTableDisplayName()))
				.toList();
	}

	/**
	 * The service itself is the event source; listeners receive the scenario id and table id.
	 */
	private void publishCacheLoadRequest(Long scenarioId, String tableId) {
		applicationEventPublisher.publishEvent(new LoadCacheRequest(this, scenarioId, tableId));
	}

	/**
	 * Only scenario and dialog contexts yield metadata. Any other context type leaves the result
	 * null, which ends in a not-found exception for the table id, as does a null from either
	 * source.
	 */
	public ApiTableMetadata metaInformation(ContextType contextType, String contextId, String tableId, TableLook look,
			Locale locale) {
		ApiTableMetadata apiTD = null;
		switch (contextType) {
		case scenario:
			apiTD = TableMetadataMapper.INSTANCE
					.tableDataToApiTableMetadata(tableManager.getTableData(tableId, look));
			break;
		case dialog:
			apiTD = dialogService.getTableMetadata(contextId, tableId, locale);
		}
		ManagerException.throwNotFoundIf(apiTD == null, "Table", tableId);
		return apiTD;
	}

	/**
	 * Keeps the input order.
	 */
	public List<ApiPersistableTableMetadataShort> getApiInfo(List<PersistableTableData<?>> tables) {
		List<ApiPersistableTableMetadataShort> apiInfo = new LinkedList<>();
		for (PersistableTableData table : tables) {
			ApiPersistableTableMetadataShort apiPTD = mapper.map(table, ApiPersistableTableMetadataShort.class);
			apiInfo.add(apiPTD);
		}
		return apiInfo;
	}

	/**
	 * Expects the pair's first element to be a ScenarioType and the second a persistable class;
	 * other types throw ClassCastException.
	 */
	public ApiPersistableTableMetadataShort getApiInfo(Pair<Object, Object> change) {
		ScenarioType scenarioType = (ScenarioType) change.getFirst();
		Class<? extends IPersistable> cls = (Class) change.getSecond();
		PersistableTableData table = TableManager.getTableData(scenarioType, cls);
		ApiPersistableTableMetadataShort apiPTD = mapper.map(table, ApiPersistableTableMetadataShort.class);
		return apiPTD;
	}

	/**
	 * Same lookup as the Pair overload, with the two parts passed separately.
	 */
	public ApiPersistableTableMetadataShort getApiInfo(Object type, Object cls) {
		ScenarioType scenarioType = (ScenarioType) type;
		Class<? extends IPersistable> clazz = (Class) cls;
		PersistableTableData table = TableManager.getTableData(scenarioType, clazz);
		ApiPersistableTableMetadataShort apiPTD = mapper.map(table, ApiPersistableTableMetadataShort.class);
		return apiPTD;
	}
}
