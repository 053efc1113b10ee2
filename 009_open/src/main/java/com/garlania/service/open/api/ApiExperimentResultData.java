/*
 * Nests an experiment's result as pages, each page as charts, and each chart as a wrapper holding
 * its short metadata and its data. The abstract chart wrapper is polymorphic in JSON: Jackson
 * reads className to pick the table or graph subclass.
 */
package com.garlania.service.open.api;

import com.garlania.service.api.charts.ApiChartMetadataShort;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiPage;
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
 * The whole result of an experiment run: every statistics page with each of its charts and the
 * chart's data.
 */
@Data
@Builder
public class ApiExperimentResultData {

	private List<ApiExperimentResultPageWrapper> pages;

	/**
	 * Pairs one page with the charts shown on it.
	 */
	@Data
	@Builder
	public static class ApiExperimentResultPageWrapper {

		private ApiPage page;

		private List<ApiExperimentResultChartWrapper> charts;
	}

	/**
	 * A chart of a page with its data; className names the variant, table or graph.
	 */
	@Data
	@NoArgsConstructor
	@SuperBuilder
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "className")
	@JsonSubTypes({@JsonSubTypes.Type(ApiExperimentResultTableChartWrapper.class),
			@JsonSubTypes.Type(ApiExperimentResultGraphChartWrapper.class)})
	public abstract static class ApiExperimentResultChartWrapper {

		private ApiChartMetadataShort chart;

		// Not filled in by Jackson. With EXISTING_PROPERTY, Jackson writes whatever this field
		// holds and reads it back to choose the subclass, so code building a wrapper must set it
		// to the subtype's type name.
		private String className;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiExperimentResultTableChartWrapper extends ApiExperimentResultChartWrapper {

		/**
		 * Table variant's data, chosen when className names this subclass.
		 */
		private ApiStrictTableChartData data;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiExperimentResultGraphChartWrapper extends ApiExperimentResultChartWrapper {

		/**
		 * Graph variant's data, the same ApiGraphChartData type used for charts elsewhere.
		 */
		private ApiGraphChartData data;
	}
}
