/*
 * Builds one insert row per record for the classic layout. The target scenario name comes first,
 * then each table property in order, each written according to its value type. Custom-type values
 * are also forwarded to the writer as custom property entries, keyed by the record's ID value.
 * Each record is assembled in a temporary batch and then copied into the shared batch. The
 * parameter estimate is simply the header count.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.database.BatchInsertQuery;
import com.garlania.data.database.ColumnType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.CustomTypeValue;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.util.ReflectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ClassicTableToQueriesConverter extends ATableToQueriesConverter {

	public ClassicTableToQueriesConverter(ExportDomToDatabaseWriter domToDatabaseWriter) {
		super(domToDatabaseWriter);

	}

	@Override
	protected void fillQueryFromRecordFromTable(BatchInsertQuery query, Record record, Table table, String tableName,
			LinkedHashMap<String, ColumnType> headers) {
		// A copy of the table's properties, so any future sorting would not reorder the table
		// itself.
		List<Property> orderedPropertyList = this.getTableHeaders(table, tableName);

		// The temporary batch collects one record's values in isolation, so they land in a single
		// row of the target batch regardless of the target's state.
		BatchInsertQuery tempQuery = this.getHelper().batchInsertInto(tableName);
		tempQuery.start();
		// first column holds the target scenario name
		tempQuery.add(this.getExportSettings().getTargetScenarioName());

		// Only a property whose id is exactly "ID" supplies the object key. Without one, objectID
		// stays empty for any custom property entries of the record.
		Property idProperty = orderedPropertyList.stream().filter(property -> property.getId().equals("ID")).findFirst()
				.orElse(null);
		String objectID = "";
		if (idProperty != null) {
			IValue idPropertyValue = record.getValueByKey(idProperty.getId());
			objectID = idPropertyValue.getSingleObjectValue().toString();
		}

		for (int index = 0; index < orderedPropertyList.size(); index++) {
			Property property = orderedPropertyList.get(index);
			IValue propertyValue = record.getValueByKey(property.getId());
			// The width map's Integer is unboxed into an int, so a property missing from the map
			// throws NullPointerException.
			int columnsPerRow = table.getPropertiesWidthMap().get(property);
			this.writeTablePropertyValue(tempQuery, property, propertyValue, columnsPerRow, tableName, objectID, table,
					headers);
		}
		// Starts a new row only when the target has no rows or its last row already holds values;
		// an empty trailing row is reused instead.
		if (query.getObjects().isEmpty() || query.getObjects().get(query.getObjects().size() - 1).size() > 0) {
			query.start();
		}
		// All rows of the temporary batch are flattened into the current target row in order, so
		// the target row receives the scenario name followed by the property values.
		tempQuery.getObjects().forEach(list -> list.forEach(query::add));
	}

	protected void writeTablePropertyValue(BatchInsertQuery query, Property property, IValue propertyValue,
			int columnsPerRow, String tableName, String objectID, Table table,
			LinkedHashMap<String, ColumnType> headers) {
		// A property absent from headers gives a null column type, which formatSimpleValueObject
		// treats like any non-BigText column.
		ColumnType columnType = headers.get(property.getId());
		switch ((propertyValue.getValueType())) {
		case SIMPLE_VALUE:
			addSimpleValueToQuery(query, (SimpleValue) propertyValue, columnType);
			break;
		case MULTI_VALUE:
			addMultiValueToQuery(query, property, (MultiValue) propertyValue, columnsPerRow, table, columnType);
			break;
		case CUSTOM_TYPE:
			// The class value goes into the row, while the full value is recorded separately
			// through the writer, tied to this record's objectID.
			addSimpleValueToQuery(query, ((CustomTypeValue) propertyValue).getClsValue(), columnType);
			addCustomPropertyEntry(objectID, property, propertyValue, table);
			break;
		case IMAGE:
			// TODO image writing
			break;
		// The message uses the property's value type, while the switch tests the value's own type.
		default:
			throw new UnsupportedOperationException(
					"Unsupported property valye type: " + property.getValueType() + "");
		}
	}

	private void addMultiValueToQuery(BatchInsertQuery query, Property property, MultiValue propertyValue,
			int columnsPerRow, Table table, ColumnType columnType) {
		// A null multi-value adds nothing to the row.
		if (propertyValue == null) {
			return;
		}
		// Branches are checked in order: single actual column, declared distribution generator,
		// Serializable holding a distribution generator, Serializable holding a DatePair, and
		// otherwise the value's toString.
		Class<?> valueClass = table.getSingleMetadata().getPropertyByColumnName(property.getId()).getType();
		if (propertyValue.getActualColumnsSize() == 1) {
			addSimpleValueToQuery(query, (SimpleValue) propertyValue.getValues().get(0), columnType);
		} else if (ReflectionUtil.isClassExtends(valueClass, DistributionValueGenerator.class)) {
			String stringValue = convertDistributionValueGeneratorToString(propertyValue);
			addSimpleValueToQuery(query, new SimpleValue(CellType.STRING, stringValue), columnType);
		} else if (ReflectionUtil.isClassExtends(valueClass, Serializable.class)
				&& propertyValue.getObjectType() != null
				&& ReflectionUtil.isClassExtends(propertyValue.getObjectType(), DistributionValueGenerator.class)) {
			String stringValue = convertDistributionValueGeneratorToString(propertyValue);
			addSimpleValueToQuery(query, new SimpleValue(CellType.STRING, stringValue), columnType);
		} else if (ReflectionUtil.isClassExtends(valueClass, Serializable.class)
				&& propertyValue.getObjectType() != null
				&& ReflectionUtil.isClassExtends(propertyValue.getObjectType(), DatePair.class)) {
			// copy start and end date
			StringBuilder sb = new StringBuilder()
					.append(formatSimpleValueObject((SimpleValue) propertyValue.getValues().get(0), columnType))
					.append(",").append(
							formatSimpleValueObject((SimpleValue) propertyValue.getValues().get(1), columnType));
			// For a date pair, both parts are formatted like simple values and joined as
			// "start,end" in a single string cell.
			addSimpleValueToQuery(query, new SimpleValue(CellType.STRING, sb.toString()), columnType);
		} else {
			System.err.println("Cannot process value: " + propertyValue + ", value class: "
					+ valueClass.getSimpleName());
			addSimpleValueToQuery(query, new SimpleValue(CellType.STRING, propertyValue.toString()), columnType);
		}
	}

	@Override
	protected List<Property> getTableHeaders(Table table, String tableName) {
		List<Property> result = new ArrayList<>(table.getProperties());
		this.sortTableHeadersIfNeeded(tableName, result);
		return result;
	}

	private void sortTableHeadersIfNeeded(String tableName, List<Property> result) {
		// TODO sort table headers if needed
	}

	/**
	 * Each record is counted as one parameter per header, whatever its content, which is what the
	 * batch-splitting check compares against.
	 */
	@Override
	protected int estimateQueryObjectsAmountFromRecord(List<String> headers, Record record, Table table) {
		return headers.size();
	}

}
