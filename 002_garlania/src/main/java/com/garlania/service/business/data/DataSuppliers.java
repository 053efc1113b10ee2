/*
 * Builds option suppliers: each factory returns a function from an IContext (scenario, search
 * text, locale, skip, take) to a pair holding one list of values and a count. Most factories
 * delegate to createPersistableOptionsSupplier with a fixed set of persistable classes. Others
 * list measurement units, strings, enum constants or registered custom types, and appendValues
 * wraps any supplier to add fixed entries in front. Data that does not depend on the context is
 * read once when the supplier is created. The PersistableManager is fetched on every call.
 */
package com.garlania.service.business.data;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IDataSuppliers;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.UniverseValuesManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.IContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSuppliers implements IDataSuppliers {

    @Autowired
    private ProjectUnitManager projectUnitManager;

    @Autowired
    private UniverseValuesManager universeValuesManager;

    @Autowired
    private IAlxMessageSource messageSource;

    @Autowired
    private CustomTypeManager customTypeManager;

    /**
     * The ObjectProvider defers looking up the PersistableManager until a supplier actually runs,
     * and getObject is called anew on each invocation.
     */
    @Autowired
    private ObjectProvider<PersistableManager> persistableManagerProvider;

    @Override
    @SafeVarargs
    public final Function<IContext, Pair<List<?>, Long>> createPersistableOptionsSupplier(Class<? extends IPersistable>... applicableClasses) {
        // The message-code map is read once, when the supplier is created, and reused by every
        // later call.
        Map<Class<?>, String> messageCodesByClasses = universeValuesManager.getInheritedMessageCodes();
        return c -> {
            // The comparator is built per call because the locale comes from the context.
            LocalizedNameComparator<IPersistable> comparator = new LocalizedNameComparator<>(messageCodesByClasses, messageSource, c.getLocale());
            PersistableManager persistableManager = persistableManagerProvider.getObject();
            // The first element is one page, cut by skip and take inside the manager. The second
            // is the total match count for the same search text and classes, ignoring paging, so
            // callers can page through the results.
            return Pair.of(
                    persistableManager.searchPersistables(
                            c.getScenario(), c.getSearchText(), c.getSkip(), c.getTake(),
                            c.getLocale(), comparator, applicableClasses),
                    persistableManager.searchPersistablesCount(
                            c.getScenario(), c.getSearchText(), c.getLocale(), applicableClasses)
            );
        };
    }

    @Override
    @SafeVarargs
    @NotNull
    public final Function<IContext, Pair<List<?>, Long>> createIPossiblyLinearExpressionOptionsSupplier(Class<? extends IPossiblyLinearExpression>... applicableClasses) {
        Map<Class<?>, String> messageCodesByClasses = universeValuesManager.getInheritedMessageCodes();
        return c -> {
            LocalizedNameComparator<IPersistable> comparator = new LocalizedNameComparator<>(messageCodesByClasses, messageSource, c.getLocale());
            // All matches are loaded without paging because the isExpression filter runs in
            // memory. Paging must come after filtering so that the count covers only expressions.
            // Example: 10 matches with 4 expressions, skip 2 and take 1 returns the third
            // expression with count 4.
            List<IPossiblyLinearExpression> allIples = persistableManagerProvider.getObject()
                    .searchPersistables(c.getScenario(), c.getSearchText(), c.getLocale(), comparator, applicableClasses)
                    .stream()
                    .map(IPossiblyLinearExpression.class::cast)
                    .filter(IPossiblyLinearExpression::isExpression)
                    .collect(Collectors.toList());
            List<IPossiblyLinearExpression> iples = allIples.stream()
                    .skip(c.getSkip())
                    .limit(c.getTake())
                    .collect(Collectors.toList());
            return Pair.of(iples, (long) allIples.size());
        };
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createISourceDataOptionsSupplier() {
        return createPersistableOptionsSupplier(AllSuppliersGroup.class, AllSitesGroup.class, FacilityGroup.class, SupplierData.class, SiteData.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createIDestinationDataOptionsSupplier() {
        return createPersistableOptionsSupplier(AllSitesGroup.class, AllCustomersGroup.class, FacilityGroup.class, SiteData.class, CustomerData.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createIDestinationPointOptionsSupplier() {
        // Unlike the destination-data supplier above, this one offers only single sites and
        // customers, with no group classes.
        return createPersistableOptionsSupplier(SiteData.class, CustomerData.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createIFacilityDataOptionsSupplier() {
        return createPersistableOptionsSupplier(AllSuppliersGroup.class, AllSitesGroup.class, AllCustomersGroup.class,
                FacilityGroup.class, SupplierData.class, SiteData.class, CustomerData.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createATimePeriodOptionsSupplier() {
        return createPersistableOptionsSupplier(AllPeriodsGroup.class, TimePeriodGroup.class, TimePeriod.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createAProductOptionsSupplier() {
        return createPersistableOptionsSupplier(AllProductsGroup.class, ProductGroup.class, Product.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createASiteOptionsSupplier() {
        return createPersistableOptionsSupplier(AllSitesGroup.class, FacilityGroup.class, SiteData.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createALocationOptionsSupplier() {
        return createPersistableOptionsSupplier(AllLocationsGroup.class, GroupLocation.class, LocationList.class, Location.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createCustomerOptionsSupplier() {
        return createPersistableOptionsSupplier(CustomerData.class, FacilityGroup.class, AllCustomersGroup.class);
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createFactoryOptionsSupplier() {
        return createPersistableOptionsSupplier(FactoryData.class, FacilityGroup.class, AllSitesGroup.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createChangeoverSettingsOptionsSupplier() {
        return createPersistableOptionsSupplier(ChangeoverSetting.class);
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createProductionLinesOptionsSupplier() {
        return createPersistableOptionsSupplier(ProductionLine.class);
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createUnitOptionsSupplier(MeasurementUnitType... types) {
        return c -> {
            // Units of all requested types collect into one list, which is sorted and paged only
            // after every type has been added.
            List<MeasurementUnit> values = new ArrayList<>();
            LocalizedMessages localizedMessages = new LocalizedMessages(c.getLocale(), messageSource);
            Arrays.stream(types).forEach(type -> {
                List<ProjectUnit> visibleUnits = projectUnitManager.getVisibleUnits(type, c.getScenario().getProjectId());
                // filter by localized unit name
                if (!StringUtilities.isEmpty(c.getSearchText())) {
                    visibleUnits = visibleUnits.stream()
                            .filter(u -> StringUtilities.containsIgnoreCase(getLocalizedMessage(u.getName(), localizedMessages), c.getSearchText()))
                            .collect(Collectors.toList());
                }
                values.addAll(visibleUnits);
                // For Custom, persisted MeasurementUnit objects are added as well. The manager
                // already applies the search text to them, so they are not filtered again here.
                if (type == MeasurementUnitType.Custom) {
                    values.addAll(persistableManagerProvider.getObject().searchPersistables(
                            c.getScenario(), c.getSearchText(), c.getLocale(), MeasurementUnit.class));
                }
            });
            // sorted() uses natural ordering, so every collected unit must be Comparable. The
            // count is the size before skip and limit. Example: 25 units with skip 20 and take 10
            // return 5 units and count 25.
            return new Pair<>(values.stream()
                    .sorted()
                    .skip(c.getSkip())
                    .limit(c.getTake())
                    .collect(Collectors.toList()),
                    (long) values.size());
        };
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createStringComboSupplier(String... values) {
        return c -> {
            if (StringUtilities.isEmpty(c.getSearchText())) {
                // With no search text, every value is returned and skip and take are ignored.
                // Arrays.asList gives a fixed-size view backed by the varargs array.
                return new Pair<>(Arrays.asList(values), (long) values.length);
            } else {
                LocalizedMessages localizedMessages = new LocalizedMessages(c.getLocale(), messageSource);
                List<String> filteredValues = Arrays.stream(values)
                        .filter(v -> StringUtilities.containsIgnoreCase(getLocalizedMessage(v, localizedMessages), c.getSearchText()))
                        .collect(Collectors.toList());
                return new Pair<>(filteredValues, (long) filteredValues.size());
            }
        };
    }

    private String getLocalizedMessage(String message, LocalizedMessages localizedMessages) {
        return null != localizedMessages ? localizedMessages.getMessage(message) : message;
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createEnumComboSupplier(Class<? extends Enum<?>> enumClass) {
        return c -> {
            // Enum constants are matched by the localized message of their toString value. As with
            // strings, the result is not paged.
            Enum<?>[] enumConstants = enumClass.getEnumConstants();
            if (StringUtilities.isEmpty(c.getSearchText())) {
                return new Pair<>(Arrays.asList(enumConstants), (long) enumConstants.length);
            } else {
                LocalizedMessages localizedMessages = new LocalizedMessages(c.getLocale(), messageSource);
                List<Enum<?>> filteredValues = Arrays.stream(enumConstants)
                        .filter(v -> StringUtilities.containsIgnoreCase(getLocalizedMessage(v.toString(), localizedMessages), c.getSearchText()))
                        .collect(Collectors.toList());
                return new Pair<>(filteredValues, (long) filteredValues.size());
            }
        };
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> appendNullValue(Function<IContext, Pair<List<?>, Long>> supplier) {
        // The cast to Object makes the varargs call receive a one-element array containing null.
        // Without it, null would be passed as the array itself and values.length would throw.
        return appendValues(supplier, (Object) null);
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> appendValues(Function<IContext, Pair<List<?>, Long>> supplier, Object... values) {
        return c -> {
            Pair<List<?>, Long> supplierResult = supplier.apply(c);
            // The fixed values go in front of every page, not only the first, and the count grows
            // by their number. Example: a page of 5 out of 20 with one appended null gives 6
            // entries and count 21.
            return new Pair<>(Stream.concat(Arrays.stream(values), supplierResult.getFirst().stream()).collect(Collectors.toList()),
                    supplierResult.getSecond() + values.length);
        };
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createPathComboOptionsSupplier() {
        Map<Class<?>, String> messageCodesByClasses = universeValuesManager.getInheritedMessageCodes();
        return c -> {
            LocalizedNameComparator<IPersistable> comparator = new LocalizedNameComparator<>(messageCodesByClasses, messageSource, c.getLocale());

            // Paging happens in the manager before unnamed paths are dropped, and the count is the
            // size of this filtered page. Example: take 10 with 2 unnamed entries gives 8 entries
            // and count 8.
            List<IPersistable> pathData = persistableManagerProvider.getObject()
                    .searchPersistables(c.getScenario(), c.getSearchText(), c.getSkip(),
                            c.getTake(), c.getLocale(), comparator, PathData.class)
                    .stream().filter(p -> p.getName() != null).collect(Collectors.toList());
            return Pair.of(pathData, (long) pathData.size());
        };
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createDcTypesOptionsSupplier() {
        // The custom types registered for IDC are read once, at supplier creation. If no IDC entry
        // exists, get returns null and stream() throws.
        List<Class<?>> siteTypes = customTypeManager.getCustomTypes().get(IDC.class);
        // This filter keeps the classes that do not implement IFactory, while the factory-types
        // supplier keeps only those that do, so the two lists split the IDC types between them.
        final List<Class<?>> dcTypes = siteTypes.stream()
                .filter(cls -> !IFactory.class.isAssignableFrom(cls))
                .toList();
        // The context is not used: search text, skip and take have no effect, and the same fixed
        // list is returned every time.
        return c -> Pair.of(dcTypes, (long) dcTypes.size());
    }

    @NotNull
    @Override
    public Function<IContext, Pair<List<?>, Long>> createFactoryTypesOptionsSupplier() {
        List<Class<?>> siteTypes = customTypeManager.getCustomTypes().get(IDC.class);
        final List<Class<?>> factoryTypes = siteTypes.stream()
                .filter(IFactory.class::isAssignableFrom)
                .toList();
        return c -> Pair.of(factoryTypes, (long) factoryTypes.size());
    }

    @Override
    public Function<IContext, Pair<List<?>, Long>> createDemandOptionsSupplier(ScenarioType scenarioType) {
        // For GFA and NO scenarios, every registered demand type is offered. Any other scenario
        // type drops each class whose simple name equals TotalDemand's, so a same-named class in
        // another package is dropped too.
        final List<Class<?>> demandTypes = customTypeManager.getCustomTypes().get(IDemandType.class)
                .stream()
                .filter(cls -> switch (scenarioType) {
                    case GFA, NO -> true;
                    default -> !cls.getSimpleName().equals(TotalDemand.class.getSimpleName());
                })
                .toList();
        return c -> Pair.of(demandTypes, (long) demandTypes.size());
    }

}
