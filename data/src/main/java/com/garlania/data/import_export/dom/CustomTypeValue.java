/*
 * Represents a custom type spread over a row of cells: the class cell, then a name cell and value
 * cells for each parameter. Size, emptiness and text are all derived from clsValue and the
 * parameter list.
 */
package com.garlania.data.import_export.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.util.Pair;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A custom type: the cell with its class name, then one (parameter name, parameter value) pair per
 * parameter.
 */
@Getter
@Setter
@NoArgsConstructor
public class CustomTypeValue implements IValue {

	private SimpleValue clsValue;
	private List<Pair<SimpleValue, IValue>> parameterValues = new ArrayList<>();
	private int row;
	private int column;

	@Override
	public PropertyValueType getValueType() {
		return PropertyValueType.CUSTOM_TYPE;
	}

	/**
	 * @return the class name
	 */
	@Override
	public <T> T getSingleObjectValue() {
		return clsValue == null ? null : clsValue.getSingleObjectValue();
	}

	/**
	 * @return the class cell plus, per parameter, its name cell and its value cells
	 */
	@Override
	public int getActualColumnsSize() {
		// For example, one parameter with a three-cell MultiValue and one with a null value give 1
		// + (1 + 3) + (1 + 1) = 7. A null value still takes one cell.
		int size = 1;
		for (Pair<SimpleValue, IValue> pair : parameterValues) {
			size += 1 + (pair.getSecond() == null ? 1 : pair.getSecond().getActualColumnsSize());
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		// Only the class cell decides emptiness; the parameters are not checked.
		return clsValue == null || clsValue.isEmpty();
	}

	/**
	 * @return {@link CustomType}, the kind of object this value stands for
	 */
	@Override
	public Class<?> getObjectType() {
		return CustomType.class;
	}

	@Override
	public String toString() {
		// Gives "class, name1, value1, name2, value2", starting empty when there is no class cell.
		return (clsValue == null ? "" : clsValue.toString())
				+ parameterValues.stream().map(p -> ", " + p.getFirst() + ", " + p.getSecond()).collect(Collectors.joining());
	}
}
