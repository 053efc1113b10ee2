/*
 * Holds a table chart whose rows are Row objects, each with an id, a checked flag and a list of
 * cells. Each cell is an integer, decimal or text subclass of Cell, which Jackson picks by the
 * className field. The constructor passes the id and chart type to the ApiChartData base.
 */
package com.garlania.service.open.api;

import com.garlania.service.api.charts.ApiChartData;
import com.garlania.service.api.charts.ApiChartType;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Table chart data whose cells carry their type: each cell is one of the typed variants below,
 * named by its className.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiStrictTableChartData extends ApiChartData<ApiStrictTableChartData.Row> {

	public ApiStrictTableChartData(long id, ApiChartType type) {
		super(id, type);
	}

	@Data
	@Builder
	public static class Row {

		private String id;

		private Boolean checked;

		private List<Cell> propertiesList;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "className")
	@JsonSubTypes({@JsonSubTypes.Type(CellInteger.class),
			@JsonSubTypes.Type(CellDouble.class),
			@JsonSubTypes.Type(CellString.class)})
	public abstract static class Cell {

		private String key;

		// Jackson reads this field as the subtype id on input and writes it as a plain field on
		// output. A builder must therefore set it to the name Jackson uses for the chosen
		// subclass, or reading the cell back fails.
		private String className;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class CellInteger extends Cell {

		/**
		 * CellInteger and CellDouble differ only in the Java type of the value, Integer or Double.
		 */
		private Integer value;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class CellDouble extends Cell {

		private Double value;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class CellString extends Cell {

		private String value;
	}
}
