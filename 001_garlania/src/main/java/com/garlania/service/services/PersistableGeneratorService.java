/*
 * Generates demand records and facilities for a scenario, and builds the dialogs that offer the
 * choices for them. For demand, the ids in the request are parsed through the demand table's
 * columns into domain objects, with the "all" group standing in for any selection left null. The
 * customers are flattened to single customers, and the result goes to DemandGenerator together
 * with a resolver for table ids. Both generate methods then send change notifications. The option
 * suppliers are set in init after injection, and a concurrent cache of table ids per scenario type
 * is shared by all calls.
 */
package com.garlania.service.services;

import com.garlania.data.DynamicName;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameDefaultObject;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.generator.ApiDemandGeneratorDialog;
import com.garlania.service.api.generator.ApiDemandPopulationType;
import com.garlania.service.api.generator.ApiFacilityGeneratorDialog;
import com.garlania.service.api.generator.ApiFacilityGeneratorType;
import com.garlania.service.api.generator.ApiGeneratorResponse;
import com.garlania.service.api.icon.ApiIcon;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.data.DataSuppliers;
import com.garlania.service.business.data.GroupNameComparator;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.business.persistablegenerator.DemandGenerator;
import com.garlania.service.business.persistablegenerator.FacilityGenerator;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.IContext;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class PersistableGeneratorService {

    private final ScenarioManager scenarioManager;
    private final DataSuppliers dataSuppliers;
    private final CustomTypeManager customTypeManager;
    private final IconManager iconManager;
    private final ApiModelMapper mapper;
    private final TableManager tableManager;
    private final IAlxMessageSource messageSource;
    private final ApiToDomainMapper apiToDomainMapper;

    /**
     * Not final, so the Lombok constructor leaves these out; they stay null until init runs. Only
     * the first element of the returned Pair, the option list, is read in this class.
     */
    private Function<IContext, Pair<List<?>, Long>> customerDataSupplier;
    private Function<IContext, Pair<List<?>, Long>> productSupplier;
    private Function<IContext, Pair<List<?>, Long>> timePeriodSupplier;
    private Function<IContext, Pair<List<?>, Long>> allCustomerDataSupplier;
    private Function<IContext, Pair<List<?>, Long>> allProductSupplier;
    private Function<IContext, Pair<List<?>, Long>> allTimePeriodSupplier;
    /**
     * Final, so these are injected through the generated constructor, although they are declared
     * after the non-final suppliers.
     */
    private final DemandGenerator demandGenerator;
    private final FacilityGenerator facilityGenerator;
    private final NotificationService notificationService;

    /**
     * Caches table ids by scenario type and persistable class. A null lookup result is never stored, so it is
     * looked up again on each call.
     */
    private final Map<ScenarioType, Map<Class<? extends IPersistable>, String>> scenarioTypeToTableIds = new ConcurrentHashMap<>();

    /**
     * Runs once, after dataSuppliers has been injected, which makes the suppliers ready before any
     * dialog or generate call uses them.
     */
    @PostConstruct
    private void init() {
        // Option suppliers for the selectable elements
        customerDataSupplier = dataSuppliers.createPersistableOptionsSupplier(CustomerData.class, FacilityGroup.class);
        productSupplier = dataSuppliers.createPersistableOptionsSupplier(ProductGroup.class, Product.class);
        timePeriodSupplier = dataSuppliers.createPersistableOptionsSupplier(TimePeriodGroup.class, TimePeriod.class);
        // Suppliers of the "all" groups, used when nothing is selected
        allCustomerDataSupplier = dataSuppliers.createPersistableOptionsSupplier(AllCustomersGroup.class);
        allProductSupplier = dataSuppliers.createPersistableOptionsSupplier(AllProductsGroup.class);
        allTimePeriodSupplier = dataSuppliers.createPersistableOptionsSupplier(AllPeriodsGroup.class);
    }

    /**
     * The notifications are sent inside the transactional method, so they go out before the
     * transaction commits.
     */
    @Transactional
    public ApiGeneratorResponse generateDemand(@NotNull ApiDemandGeneratorDialog request, final String requestedUsername, final String commandUUID,
                                               final Locale locale) {
        Scenario scenario = scenarioManager.getScenario(request.getScenarioId());
        // Built with the same fixed arguments as the demand dialog, so parsing and the fallback
        // options see the same context as the dialog did.
        ScenarioContext context = getScenarioContext(scenario, locale);
        final String tableId = getTableId(scenario, DemandData.class);
        // Only a null id list falls back to the first element of the all-customers group; an empty
        // list stays empty. Facility data is flattened into its facility set, then only
        // CustomerData is kept and duplicates are removed. For example, a group whose flat set
        // holds customers A and B, plus A selected on its own, yields [A, B]. A null fallback
        // element passes as Stream.of(null) and is then dropped by the instanceof filter.
        List<Object> selectedCustomers = Optional.ofNullable(request.getSelectedCustomersIds())
                .map(ids -> ids.stream().map(id -> getValue(id, tableId, "customerData", request.getScenarioId()))).orElse(Stream.of(getFirstElement(allCustomerDataSupplier, context)))
                .flatMap((Object o) -> {
                    if (o instanceof IFacilityData) {
                        return PersistableUtilities.getFlatFacilitiesSet((IFacilityData)o).stream();
                    } else {
                        return Stream.of(o);
                    }
                }).filter(o -> o instanceof CustomerData)
                .distinct()
                .collect(Collectors.toList());
        // Unlike customers, products are neither flattened nor filtered, so a selected product
        // group reaches the generator as a group.
        List<Object> selectedProducts = Optional.ofNullable(request.getSelectedProductsIds())
                .map(ids -> ids.stream().map(id -> getValue(id, tableId, "product", request.getScenarioId()))).orElse(Stream.of(getFirstElement(allProductSupplier, context)))
                .collect(Collectors.toList());
        // toList() returns an unmodifiable list, whereas the two lists above are built with
        // Collectors.toList().
        List<Object> timePeriods = Optional.ofNullable(request.getSelectedTimePeriodIds())
                .map(ids -> ids.stream().map(id -> getValue(id, tableId, "timePeriod", request.getScenarioId()))).orElse(Stream.of(getFirstElement(allTimePeriodSupplier, context))).toList();
        // The demand type id must parse to a CustomType. The exception is thrown without a throws
        // clause, so it is unchecked, and under Spring's default rule the transaction rolls back.
        Object customTypeObject = getValue(request.getSelectedDemandTypeId(), tableId, "customType", request.getScenarioId());
        if (!(customTypeObject instanceof CustomType customType)) {
            throw new ManagerException.ElementNotFoundException("Failed to get custom type for object with id " + request.getSelectedDemandTypeId());
        }
        // Because of erasure this cast is not checked at runtime, so a class that is not an
        // IDemandType would only fail later, where it is used.
        Class<? extends IDemandType> selectedDemandType = (Class<? extends IDemandType>) customType.getCls();
        // The lambda lets the generator look up table ids for any class, using this scenario's
        // type and the shared cache. getTypedList casts every element and throws
        // ClassCastException on the first one that does not fit.
        ApiGeneratorResponse response = demandGenerator.generateDemand(request, c -> getTableId(scenario, c), getTypedList(selectedCustomers, AFacilityData.class),
                getTypedList(selectedProducts, AProduct.class), getTypedList(timePeriods, ATimePeriod.class),
                selectedDemandType, requestedUsername, commandUUID, locale);
        // The structure-graph notice goes to the requesting user, and the paths notice is keyed by
        // the scenario id.
        notificationService.sendStructureGraphChangedNotificationMessage(requestedUsername);
        notificationService.sendPathsNotificationMessage(request.getScenarioId());
        return response;
    }

    @Transactional
    public ApiGeneratorResponse generateFacility(@NotNull ApiFacilityGeneratorDialog request, final String requestedUsername, final String commandUUID,
                                                 final Locale locale) {
        // Apart from loading the scenario, all the work is delegated to FacilityGenerator.
        Scenario scenario = scenarioManager.getScenario(request.getScenarioId());
        ApiGeneratorResponse response = facilityGenerator.generateFacility(request, c -> getTableId(scenario, c), requestedUsername, commandUUID, locale);
        notificationService.sendStructureGraphChangedNotificationMessage(requestedUsername);
        notificationService.sendPathsNotificationMessage(request.getScenarioId());
        return response;
    }

    public ApiFacilityGeneratorDialog getFacilityDialog(Long scenarioId, ApiFacilityGeneratorType type) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        // This switch expression has no default, so adding a constant to ApiFacilityGeneratorType
        // stops it compiling until the new case is mapped.
        FacilityType facilityType = switch (type) {
            case CUSTOMERS -> FacilityType.CUSTOMER;
            case DCS -> FacilityType.DC;
            case FACTORIES -> FacilityType.FACTORY;
        };
        return ApiFacilityGeneratorDialog.builder()
                .scenarioId(scenarioId)
                .type(type)
                .objectsAmount(facilityGenerator.getAvailableObjectsAmount(scenario, facilityType))
                .icon(mapper.map(iconManager.getDefaultIcon(facilityType, scenario.getProjectId()), ApiIcon.class))
                .build();
    }

    public ApiDemandGeneratorDialog getDemandDialog(Long scenarioId, Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        ScenarioContext context = getScenarioContext(scenario, locale);
        String tableId = getTableId(scenario, DemandData.class);
        // GFA and NO scenarios offer every demand type. Any other scenario type drops classes
        // whose simple name equals TotalDemand's, so the match is by simple name and not by class
        // identity.
        List<Class<? extends IDemandType>> customTypes = scenario.getType().isOneOf(ScenarioType.GFA, ScenarioType.NO) ?
                customTypeManager.getCustomTypes(IDemandType.class) :
                customTypeManager.getCustomTypes(IDemandType.class).stream().filter(cls -> !cls.getSimpleName().equals(TotalDemand.class.getSimpleName())).toList();
        return ApiDemandGeneratorDialog.builder()
                .scenarioId(scenarioId)
                .customers(getApiIdNameDefaultObjectsList(customerDataSupplier.apply(context).getFirst(),
                        localizedMessages, tableId, "customerData", null))
                .products(getApiIdNameDefaultObjectsList(productSupplier.apply(context).getFirst(),
                        localizedMessages, tableId, "product", null))
                .timePeriods(getApiIdNameDefaultObjectsList(timePeriodSupplier.apply(context).getFirst(),
                        localizedMessages, tableId, "timePeriod", null))
                .demandTypes(getApiIdNameDefaultObjectsList(customTypes, localizedMessages, tableId, "customType", Messages.PeriodicDemand))
                .populationTypes(List.of(new ApiIdNameDefaultObject(ApiDemandPopulationType.PER_CITIZEN.name(),
                                Messages.DemandGenerator_Per_citizen, true),
                        new ApiIdNameDefaultObject(ApiDemandPopulationType.PER_CUSTOMER.name(),
                                Messages.DemandGenerator_Per_customer, false)))
                .build();

    }

    /**
     * Returns the first option, or null when the supplier's list is null or empty.
     */
    @Nullable
    private Object getFirstElement(Function<IContext, Pair<List<?>, Long>> supplier, ScenarioContext context) {
        List<?> list = supplier.apply(context).getFirst();
        return null != list && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Class.cast lets null through and throws ClassCastException for any element of another type.
     */
    private <T> List<T> getTypedList(@NotNull List<?> list, Class<T> clazz) {
        return list.stream().map(clazz::cast).collect(Collectors.toList());
    }

    /**
     * Looks up the table and column metadata again on every call, and so once per selected id,
     * then maps the API id to a domain value within the scenario.
     */
    private Object getValue(String id, String tableId, String columnId, Long scenarioId) {
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        PersistableColumnData<IPersistable> columnData = tableManager.getColumnData(tableId, columnId);
        return apiToDomainMapper.parseValueFromApiValue(td, columnData, id, scenarioId);
    }

    /**
     * Example: the first call for a given scenario type and DemandData misses, asks TableManager's
     * static lookup and stores the id it gets back; the next call with the same pair returns the
     * stored id. A null result is returned without being stored.
     */
    private <T extends IPersistable> String getTableId(Scenario scenario, Class<T> clazz) {
        Map<Class<? extends IPersistable>, String> tableIds =
                scenarioTypeToTableIds.computeIfAbsent(scenario.getType(), t -> new ConcurrentHashMap<>());
        String value = tableIds.get(clazz);
        if (null != value) {
            return value;
        }
        value = Optional.ofNullable(TableManager.<T>getTableData(scenario.getType(), clazz))
                .map(PersistableTableData::getId).orElse(null);
        if (null != value) {
            tableIds.put(clazz, value);
        }
        return value;
    }

    private List<ApiIdNameObject> getApiIdNameDefaultObjectsList(List<?> objects, LocalizedMessages localizedMessages,
                                                                 String tableId, String columnId, @Nullable String defaultName) {
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        PersistableColumnData<IPersistable> cd = tableManager.getColumnData(tableId, columnId);
        // Custom types are resolved on every object before it is mapped, so the combo mapping
        // below sees resolved values.
        objects.forEach(customTypeManager::resolveCustomTypes);
        return objects.stream()
                .map(o -> {
                    // Each option is wrapped with its localized name and with a flag for a
                    // DynamicName annotation on its class; these feed only GroupNameComparator's
                    // ordering.
                    ApiIdNameObject apiIdNameObject = ValueToApiMapper.mapComboOption(o, td, cd);
                    return new GroupNameComparator.Element(apiIdNameObject,
                            localizedMessages.getComplexMessage(apiIdNameObject.getName()),
                            null != o && null != o.getClass().getAnnotation(DynamicName.class));
                })
                .sorted(new GroupNameComparator<>())
                .map(e -> {
                    if (null != defaultName) {
                        // The default is matched against the unlocalized option name, so
                        // defaultName has to be in the same form as the mapped name and not the
                        // translated text.
                        return new ApiIdNameDefaultObject(e.getObject(), e.getObject().getName().equals(defaultName));
                    } else {
                        return e.getObject();
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Both getDemandDialog and generateDemand call this.
     */
    private ScenarioContext getScenarioContext(Scenario scenario, Locale locale) {
        return new ScenarioContext(scenario, null, 0, 1000, locale);
    }

}
