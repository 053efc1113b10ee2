/*
 * Wraps one cell as an object, the cell type it is written as and the row and column it came from;
 * emptiness and text are judged from the object alone.
 */
package com.garlania.data.import_export.dom;

import lombok.Getter;
import lombok.Setter;

/**
 * One cell: an object and the cell type it is written as.
 */
@Getter
@Setter
public class SimpleValue implements IValue {

	private CellType cellType;
	private Object object;
	/**
	 * Stays 0 unless set; FieldEntry.describe prints the place only for a row above 0.
	 */
	private int row;
	private int column;

	/** An empty (NULL) cell. */
	public SimpleValue() {
		this(CellType.NULL, null);
	}

	public SimpleValue(CellType cellType, Object object) {
		this.cellType = cellType;
		this.object = object;
	}

	@Override
	public PropertyValueType getValueType() {
		return PropertyValueType.SIMPLE_VALUE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getSingleObjectValue() {
		return (T) object;
	}

	@Override
	public int getActualColumnsSize() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// A whitespace-only text counts as empty, like no object.
		return object == null || object.toString().isBlank();
	}

	@Override
	public Class<?> getObjectType() {
		return object == null ? null : object.getClass();
	}

	/**
	 * @return the text of the object, "" for no object
	 */
	@Override
	public String toString() {
		return object == null ? "" : object.toString();
	}
}
