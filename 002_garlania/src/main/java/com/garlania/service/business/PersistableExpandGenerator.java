/*
 * Expands table rows whose fields hold groups or lists into one cloned row per combination of
 * those groups' members. The constructor indexes the table's expandable columns by display text.
 * Callers then register the allowed member classes per field with addAvailableTypesForField, may
 * preview the row count with calculateCombinations, and run generateObjects. For each selected
 * row, getObjectsForField flattens each chosen field into a sorted, de-duplicated member list, and
 * fields with no members are dropped. Each combination yields a clone with a numbered name and the
 * combination's members set on its fields, and the clones are gathered per source row.
 */
package com.garlania.service.business;

import com.garlania.data.IListable;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.data.util.Timer;
import com.garlania.service.business.validation.Status;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistableExpandGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistableExpandGenerator.class);

    public static final int NEW_ROWS_WARNING_AMOUNT = 1000;

    private final PersistableTableData<?> tableData;
    private final Collection<? extends IPersistable> selectedTableObjects;
    /**
     * Maps each source row to its clones, in the order of the combinations they came from. It is
     * filled by generatePersistablesForObject and emptied on cancel.
     */
    private final HashMap<IPersistable, List<IPersistable>> generatedObjects;
    /**
     * Display names of the fields to expand. generateObjects appends to this list, so a second
     * call expands both selections together and keeps any repeats.
     */
    private final List<String> selectedFields;
    private HashMap<String, ColumnData> displayToColumnDataNames;
    private HashMap<String, Field> displayToFieldNames;
    private TreeSet<String> allFieldsSet;
    /**
     * Allowed member classes per display field name, set through addAvailableTypesForField.
     * expandFacilityGroup looks up the entry for every facility group it meets, so any field that
     * can hold such a group needs an entry.
     */
    private final Map<String, ArrayList<Class<? extends IPersistable>>> availableTypes;
    private final PersistableManager persistableManager;
    private final CustomTypeManager customTypeManager;
    /**
     * Checked before each generated row. Once set, the current row stops and every clone made so
     * far is cleared, including clones of earlier rows.
     */
    private boolean isCancelled = false;

    public PersistableExpandGenerator(PersistableTableData<?> tableData, Collection<? extends IPersistable> selectedTableObjects,
                                      PersistableManager persistableManager, CustomTypeManager customTypeManager) {
        this.tableData = tableData;
        this.selectedFields = new ArrayList<>();
        this.selectedTableObjects = selectedTableObjects;
        this.availableTypes = new HashMap<>();
        this.persistableManager = persistableManager;
        this.customTypeManager = customTypeManager;
        this.generatedObjects = new HashMap<>();
        initFields();
    }

    /**
     * Sums, over the selected rows, the product of the member counts of the non-empty fields. For
     * example, fields with 3, 0 and 2 members give 3*2 = 6 for that row. Empty fields are skipped
     * instead of zeroing the product.
     */
    public int calculateCombinations(List<String> selectedFields) {
        int totalCombinations = 0;
        for (IPersistable item : this.selectedTableObjects) {
            int itemCombinations = 0;
            for (int i = 0; i < selectedFields.size(); i++) {
                List<IPersistable> objects = getObjectsForField(item, selectedFields.get(i));
                if (objects != null && !objects.isEmpty()) {
                    // Starts the product at 1 only on the first non-empty field, so a row whose
                    // fields are all empty adds 0 rather than 1.
                    if (itemCombinations == 0) {
                        itemCombinations = 1;
                    }
                    itemCombinations *= objects.size();
                }
            }
            totalCombinations += itemCombinations;
        }
        return totalCombinations;
    }

    /**
     * Expands each selected row in turn, timing the whole pass under the "Data generation" label.
     * Results are read afterwards through getGeneratedObjects.
     */
    public Status generateObjects(List<String> selectedFields, LocalizedMessages localizedMessages) {
        this.selectedFields.addAll(selectedFields);
        Timer.start("Data generation");
        for (IPersistable item : this.selectedTableObjects) {
            generatePersistablesForObject(item, localizedMessages);
        }
        Timer.end("Data generation");
        // The status returned by each row's expansion, including an early stop on cancel, is not
        // carried into this result.
        return Status.OK;
    }

    /**
     * Sorted by display text, except that columns whose property is timePeriod come last.
     */
    public TreeSet<String> getAllFields() {
        return allFieldsSet;
    }

    public Field getFieldByDisplayName(String fieldName) {
        return displayToFieldNames.get(fieldName);
    }

    public ColumnData getColumnDataFieldName(String fieldName) {
        return displayToColumnDataNames.get(fieldName);
    }

    public Collection<ColumnData> getColumnDatas() {
        return displayToColumnDataNames.values();
    }

    public Collection<? extends IPersistable> getSelectedTableObjects() {
        return selectedTableObjects;
    }

    /**
     * Replaces any list registered earlier under the same field name.
     */
    public void addAvailableTypesForField(String fieldName, ArrayList<Class<? extends IPersistable>> availableTypes) {
        this.availableTypes.put(fieldName, availableTypes);
    }

    private void initFields() {
        displayToColumnDataNames = new HashMap<>();
        displayToFieldNames = new HashMap<>();
        // Looks up ColumnData by display text, so every name must be put into
        // displayToColumnDataNames before it is added to this set.
        allFieldsSet = new TreeSet<>((e1, e2) -> {
            ColumnData cd1 = displayToColumnDataNames.get(e1);
            ColumnData cd2 = displayToColumnDataNames.get(e2);
            if (cd1.getPropertyName().equals("timePeriod")) {
                return 1;
            }
            if (cd2.getPropertyName().equals("timePeriod")) {
                return -1;
            }

            return e1.compareTo(e2);
        });
        tableData.getProperties().stream().filter(PersistableColumnData::isExpandability).forEach(c -> {
            // Must come before the add below, because the set's comparator reads this map.
            displayToColumnDataNames.put(c.getPropertyText(), c);
            // The field is looked up on the class of the first selected row, so the selection must
            // be non-empty whenever the table has an expandable column.
            Field field = ReflectionUtil.getField(c.getPropertyName(), selectedTableObjects.iterator().next().getClass());
            displayToFieldNames.put(c.getPropertyText(), field);
            allFieldsSet.add(c.getPropertyText());
        });
    }

    /**
     * Collects the member lists of the selected fields and builds their combinations. It then
     * creates one clone per combination and writes that combination's members into the clone's
     * fields. Returns early on cancel.
     */
    private Status generatePersistablesForObject(IPersistable item, LocalizedMessages localizedMessages) {
        HashMap<String, List<IPersistable>> objectsByField = new HashMap<>();
        List<List<IPersistable>> objectsLists = new ArrayList<>();
        List<String> skippedFields = new ArrayList<>();
        List<String> actualFields = new ArrayList<>(selectedFields);
        for (int i = 0; i < actualFields.size(); i++) {
            String selectedField = actualFields.get(i);
            ArrayList<IPersistable> arrayList = new ArrayList<>();
            List<IPersistable> objects = getObjectsForField(item, selectedField);
            if (objects != null && !objects.isEmpty()) {
                arrayList.addAll(objects);
                objectsByField.put(selectedField, arrayList);
                objectsLists.add(arrayList);
            } else {
                skippedFields.add(selectedField);
            }
        }
        // Dropping the empty fields keeps actualFields aligned with objectsLists, so index i of a
        // combination belongs to actualFields at index i.
        actualFields.removeAll(skippedFields);
        // Rows that are IPossiblyLinearExpression keep their display name in assignedName; every
        // other row type uses name.
        String fieldNameString = item instanceof IPossiblyLinearExpression ? "assignedName" : "name";
        Field nameField = ReflectionUtil.getField(fieldNameString, item.getClass());
        String itemName;
        try {
            itemName = ReflectionUtil.getFieldValue(nameField, item).toString();
        } catch (NullPointerException npe) {
            itemName = null;
        }

        // now we have to create all possible combinations and then create corresponding record for each of it
        List<List<IPersistable>> allCombinations = new ArrayList<>(ScenarioUtilities.getAllPersistablesCombinations(objectsLists));
        // Checked once per row, before anything is added, so after cancel no further clones are
        // stored.
        for (int row = 0; row < allCombinations.size(); row++) {
            if (isCancelled) {
                generatedObjects.clear();
                return Status.OK;
            }
            List<IPersistable> rowValues = allCombinations.get(row);

            IPersistable newObject = persistableManager.clone(item, localizedMessages);
            if (itemName != null && !itemName.isEmpty()) {
                // For example, a row named "Plant" with three combinations gives clones "Plant 1",
                // "Plant 2" and "Plant 3".
                String newName = itemName + " " + (row + 1);
                ReflectionUtil.setFieldValue(nameField, newObject, newName);
            }
            generatedObjects.computeIfAbsent(item, k -> new ArrayList<>());
            generatedObjects.get(item).add(newObject);
            for (int i = 0; i < actualFields.size(); i++) {
                String columnName = actualFields.get(i);
                Field field = displayToFieldNames.get(columnName);
                try {
                    // Position i of the combination is the member chosen for the field at
                    // actualFields index i.
                    IPersistable value = rowValues.get(i);
                    //update field value
                    if (field.getType().isAssignableFrom(List.class)) {
                        List list = new ArrayList();
                        list.add(value);
                        ReflectionUtil.setFieldValue(field, newObject, list);
                    } else {
                        ReflectionUtil.setFieldValue(field, newObject, value);
                    }

                } catch (Exception e) {
                    // Any failure leaves that field on the clone as it was cloned and moves on to
                    // the next field.
                    LOGGER.debug("Exception", e);
                }
            }

        }
        return Status.OK;
    }


    /**
     * Returns the members that the field's value expands to, or an empty list when
     * checkFieldForExpand refuses the field. Facility groups, whether the value itself or elements
     * of a listable or a List, go through expandFacilityGroup. Other persistable elements are
     * taken as they are.
     */
    private List<IPersistable> getObjectsForField(IPersistable item, String selectedField) {
        Field field = displayToFieldNames.get(selectedField);
        Set<IPersistable> objectsSet = new HashSet<>();
        if (!checkFieldForExpand(item, field)) {
            return new ArrayList<>();
        }
        Object o = ReflectionUtil.getFieldValue(field, item);
        // The IFacilityGroup test comes first, so a facility group that is also IListable is
        // expanded through the facility rules rather than listed.
        if (o instanceof IFacilityGroup) {
            expandFacilityGroup((IFacilityGroup) o, item, selectedField, objectsSet);
        } else if (o instanceof IListable) {
            for (Object element : ((IListable) o).list()) {
                if (element instanceof IFacilityGroup) {
                    expandFacilityGroup((IFacilityGroup) element, item, selectedField, objectsSet);
                } else if (element instanceof IPersistable) {
                    objectsSet.add((IPersistable) element);
                }
            }
        } else if (o instanceof List) {
            for (Object element : (List<?>) o) {
                if (element instanceof IFacilityGroup) {
                    expandFacilityGroup((IFacilityGroup) element, item, selectedField, objectsSet);
                } else if (element instanceof IPersistable) {
                    objectsSet.add((IPersistable) element);
                }
            }
        }

        // The set removes repeated members, and the sort gives a stable member order so row
        // numbering follows compareTo.
        return objectsSet.stream().sorted(IPersistable::compareTo).collect(Collectors.toList());
    }

    private void resolveCustomizedObjects(List<? extends IFacilityData> facilityDataList) {
        facilityDataList.forEach(s -> {
            // Only reduced customized objects are handed to the custom type manager; other
            // facilities are left as they are.
            if (s instanceof IGenericReducedCustomizedObject) {
                customTypeManager.resolveCustomizedObject((IGenericMultiCustomizedObject) s);
            }
        });
    }

    /**
     * Adds to objectsSet the members of one facility group, chosen by each class registered for
     * the field and by the type of the row being expanded. The group's flat sources and
     * destinations are resolved first.
     */
    private void expandFacilityGroup(IFacilityGroup facilityGroup, IPersistable item, String selectedField, Set<IPersistable> objectsSet) {
        resolveCustomizedObjects(facilityGroup.getFlatSources());
        resolveCustomizedObjects(facilityGroup.getFlatDestinations());

        for (Class<? extends IPersistable> clazz : availableTypes.get(selectedField)) {
            // For an all-group class, the members come from the group flattened by facility kind
            // rather than from the row-type rules below.
            if (isClassInstanceOfAllGroup(clazz)) {
                objectsSet.addAll(getObjectsFromAllGroups(facilityGroup, clazz));
            } else {
                // For these row types, the candidates are the group's sources without suppliers,
                // whatever the registered class is.
                if (item instanceof LinearSiteConstraint || item instanceof InventoryPolicy ||
                        item instanceof SiteChangeState || item instanceof FacilityExpense ||
                        item instanceof FacilityCO2 || item instanceof DemandForecast) {
                    objectsSet.addAll(facilityGroup.getFlatSources().stream().filter(s -> !(s instanceof SupplierData)).toList());
                } else if (item instanceof ProductionPolicy || item instanceof ProductionBatch) {
                    objectsSet.addAll(facilityGroup.getFlatSources().stream()
                            .filter(s -> s instanceof SiteData &&
                                    s.getFacilityType() == FacilityType.FACTORY).toList());
                } else {
                    // Matches when the registered class is IFacilityData or one of its supertypes;
                    // every facility in the group is then taken.
                    if (clazz.isAssignableFrom(IFacilityData.class)) {
                        objectsSet.addAll(PersistableUtilities.getFlatFacilitiesList(facilityGroup));
                    } else {
                        // A class can be both a source and a destination type, in which case both
                        // lists are added.
                        if (ISourceData.class.isAssignableFrom(clazz)) {
                            objectsSet.addAll(facilityGroup.getFlatSources());
                        }
                        if (IDestinationData.class.isAssignableFrom(clazz)) {
                            objectsSet.addAll(facilityGroup.getFlatDestinations());
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the class is, or extends, any of the eight group types listed.
     */
    private boolean isClassInstanceOfAllGroup(Class clazz) {
        return AllCustomersGroup.class.isAssignableFrom(clazz) ||
                AllSitesGroup.class.isAssignableFrom(clazz) ||
                AllSuppliersGroup.class.isAssignableFrom(clazz) ||
                GroupLocation.class.isAssignableFrom(clazz) ||
                ProductGroup.class.isAssignableFrom(clazz) ||
                AllProductsGroup.class.isAssignableFrom(clazz) ||
                ATimePeriod.class.isAssignableFrom(clazz) ||
                AllLocationsGroup.class.isAssignableFrom(clazz);
    }

    private Set<IPersistable> getObjectsFromAllGroups(Object o, Class clazz) {
        Set<IPersistable> objects = new HashSet<>();
        // Branches are tried in order and the first match wins. For example, with clazz
        // AllSitesGroup, the group's DC and FACTORY facilities are returned.
        if (o instanceof AllCustomersGroup || AllCustomersGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(PersistableUtilities.getFlatFacilitiesSet((IFacilityGroup) o, new FacilityType[]{FacilityType.CUSTOMER}));
        } else if (o instanceof AllSitesGroup || AllSitesGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(PersistableUtilities.getFlatFacilitiesSet((IFacilityGroup) o, new FacilityType[]{FacilityType.DC, FacilityType.FACTORY}));
        } else if (o instanceof AllSuppliersGroup || AllSuppliersGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(PersistableUtilities.getFlatFacilitiesSet((IFacilityGroup) o, new FacilityType[]{FacilityType.SUPPLIER}));
        } else if (o instanceof GroupLocation || GroupLocation.class.isAssignableFrom(clazz)) {
            objects.addAll(((GroupLocation) o).list());
        } else if (o instanceof ProductGroup || ProductGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(((ProductGroup) o).getList());
        } else if (o instanceof AllProductsGroup || AllProductsGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(((AllProductsGroup) o).list());
        } else if (o instanceof ATimePeriod || ATimePeriod.class.isAssignableFrom(clazz)) {
            objects.addAll(((ATimePeriod) o).list());
        } else if (o instanceof AllLocationsGroup || AllLocationsGroup.class.isAssignableFrom(clazz)) {
            objects.addAll(((AllLocationsGroup) o).list());
        }
        return objects;
    }

    /**
     * A field can be expanded only when its value is a group or a List. For linear flow and linear
     * site constraints, the column may name a restriction property. When that property holds a
     * Boolean, false blocks the expansion. A missing or non-Boolean value falls back to the group
     * test alone.
     */
    public boolean checkFieldForExpand(IPersistable item, Field field) {
        if (item instanceof LinearFlowConstraint || item instanceof LinearSiteConstraint) {
            // Takes the first column whose property name equals the field's name.
            String restrictionPropertyName = tableData.getProperties().stream()
                    .filter(c -> c.getPropertyName().equals(field.getName()))
                    .findFirst()
                    .map(PersistableColumnData::getExpandabilityRestrictionPropertyName)
                    .orElse(null);
            if (restrictionPropertyName != null) {
                Field restrictionField = ReflectionUtil.getField(restrictionPropertyName, item.getClass());
                Object restrictionFieldValue = ReflectionUtil.getFieldValue(restrictionField, item);
                if (restrictionFieldValue instanceof Boolean) {
                    return (Boolean) restrictionFieldValue && isObjectGroup(item, field);
                }
            }
        }
        return isObjectGroup(item, field);
    }

    private static boolean isObjectGroup(IPersistable item, Field field) {
        Object o = ReflectionUtil.getFieldValue(field, item);
        // Any List passes, including one that holds no groups.
        return o instanceof IFacilityGroup ||
                o instanceof ProductGroup ||
                o instanceof AllProductsGroup ||
                o instanceof TimePeriodGroup ||
                o instanceof AllPeriodsGroup ||
                o instanceof GroupLocation ||
                o instanceof AllLocationsGroup ||
                o instanceof List;
    }

    /**
     * Returns the map itself, so a later cancel, which clears it, is visible to holders of this
     * reference.
     */
    public HashMap<IPersistable, List<IPersistable>> getGeneratedObjects() {
        return generatedObjects;
    }

    /**
     * Only sets the flag; rows stop at the next per-row check in generatePersistablesForObject.
     */
    public void cancel() {
        this.isCancelled = true;
    }
}
