/*
 * Converts amounts from one unit into another for a scenario. initConversionsGraph loads the
 * project's global rules into a MeasurementUnitGraph; until then the graph is empty and any
 * conversion between two distinct units throws MissingConversionException. Plain conversions ask
 * the graph alone. Product conversions first try the graph, then bridge through the product's
 * scenario rules, combining a graph factor on each side. The fixed-unit helpers find the system
 * unit by its name key among the graph's units and convert through the same path.
 */
package com.garlania.data.basic.units;

import java.util.List;
import java.util.function.Function;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;

import lombok.Getter;
import lombok.Setter;

/**
 * Converts amounts between units of a scenario, using the project's conversion rules and, for
 * product amounts, the scenario's product-specific rules. Built for a scenario when needed; not
 * persisted.
 */
@Getter
@Setter
public class ScenarioUnitConverter {

	/**
	 * Name keys of system units that the helpers look up in the graph; a unit is found only if it
	 * carries exactly this name.
	 */
	static final String SECOND = "i18n-Project-Unit-second";
	static final String DAY = "i18n-Project-Unit-day";
	static final String KM = "i18n-Project-Unit-km";
	static final String KMH = "i18n-Project-Unit-kmh";

	/**
	 * Empty until initConversionsGraph runs, so base finds no units and throws.
	 */
	private MeasurementUnitGraph graph = new MeasurementUnitGraph(List.of(), new MeasurementUnit[0]);

	/**
	 * Picked by defaultUnit through the getters Lombok generates for these fields.
	 */
	private ProjectUnit defaultCurrencyUnit;
	private ProjectUnit defaultProductUnit;
	private ProjectUnit defaultDistanceUnit;
	private ProjectUnit defaultSpeedUnit;
	private ProjectUnit defaultTimeUnit;

	/**
	 * The scenario's default unit that the getter picks (e.g. getDefaultCurrencyUnit), what new
	 * scenario objects start with; null while the scenario has no converter.
	 */
	public static MeasurementUnit defaultUnit(Scenario scenario, Function<ScenarioUnitConverter, ProjectUnit> unit) {
		// A null scenario, or a scenario without a converter, yields null instead of throwing; the
		// function is applied only when a converter exists.
		ScenarioUnitConverter converter = scenario == null ? null : scenario.getUnitConverter();
		return converter == null ? null : unit.apply(converter);
	}

	public void initConversionsGraph(List<MeasurementUnitsConversionRuleGlobal> conversions) {
		// Replaces the whole graph. The graph copies the list, so later changes to the list itself
		// are not seen.
		graph = new MeasurementUnitGraph(conversions, new MeasurementUnit[0]);
	}

	/** The direct rule between the units, or null. */
	public MeasurementUnitsConversionRuleGlobal findConversionRow(MeasurementUnit from, MeasurementUnit to) {
		return graph.findRule(from, to);
	}

	/**
	 * Factor turning an amount in from into to.
	 *
	 * @throws MissingConversionException when no rules connect the units
	 */
	public double getUnitsConversionCoefficient(MeasurementUnit from, MeasurementUnit to) {
		// A missing unit on either side gives factor 1, so convertUnits returns the value
		// unchanged.
		if (from == null || to == null || MeasurementUnitGraph.same(from, to)) {
			return 1;
		}
		Double c = graph.getCoefficient(from, to);
		if (c == null) {
			throw new MissingConversionException(from, to);
		}
		return c;
	}

	/** Factor turning an amount of the product in its own unit into to. */
	public double getUnitsConversionCoefficient(Product product, MeasurementUnit to) {
		// product must not be null, because its unit is read before anything else.
		return getUnitsConversionCoefficient(product, product.getUnit(), to);
	}

	/**
	 * Factor turning an amount of the product in from into to; units of different types are
	 * bridged by the product's own conversion rules of the scenario.
	 */
	public double getUnitsConversionCoefficient(Product product, MeasurementUnit from, MeasurementUnit to) {
		if (from == null || to == null || MeasurementUnitGraph.same(from, to)) {
			return 1;
		}
		// A path in the global graph is used before any product rule, even when that path has more
		// steps.
		Double direct = graph.getCoefficient(from, to);
		if (direct != null) {
			return direct;
		}
		if (product != null && product.getScenario() != null
				&& product.getScenario().getMeasurementUnitConversions() != null) {
			for (MeasurementUnitsConversionRule rule : product.getScenario().getMeasurementUnitConversions()) {
				// Products are compared by identity, so a rule's product must be the very instance
				// passed in. Rules with a zero coefficient are skipped to avoid dividing by zero.
				if (rule.getProduct() != product || rule.getCoefficientFrom() == 0 || rule.getCoefficientTo() == 0) {
					continue;
				}
				Double toRuleFrom = coefficientOrNull(from, rule.getUnitFrom());
				Double fromRuleTo = coefficientOrNull(rule.getUnitTo(), to);
				if (toRuleFrom != null && fromRuleTo != null) {
					// Forward use: the graph takes from to rule.unitFrom, the rule crosses over,
					// and the graph takes rule.unitTo to to. Example: with the rule 1 pcs = 2 kg
					// and a graph rule 1000 g = 1 kg, pcs to g gives 1 * 2 / 1 * 1000 = 2000.
					return toRuleFrom * rule.getCoefficientTo() / rule.getCoefficientFrom() * fromRuleTo;
				}
				Double toRuleTo = coefficientOrNull(from, rule.getUnitTo());
				Double fromRuleFrom = coefficientOrNull(rule.getUnitFrom(), to);
				if (toRuleTo != null && fromRuleFrom != null) {
					// Backward use of the same rule. Example: g to pcs gives 0.001 * 1 / 2 * 1 =
					// 0.0005, so 500 g is 0.25 pcs. The first rule that fits in either direction
					// is used, and later rules are not tried.
					return toRuleTo * rule.getCoefficientFrom() / rule.getCoefficientTo() * fromRuleFrom;
				}
			}
		}
		// Also thrown when the product or its scenario is null and the graph has no path.
		throw new MissingConversionException(from, to);
	}

	private Double coefficientOrNull(MeasurementUnit from, MeasurementUnit to) {
		if (from == null || to == null) {
			return null;
		}
		// Equal units give 1 without a search, so a rule unit that matches an endpoint needs no
		// graph rule.
		return MeasurementUnitGraph.same(from, to) ? Double.valueOf(1) : graph.getCoefficient(from, to);
	}

	public double convertUnits(double value, MeasurementUnit from, MeasurementUnit to) {
		return value * getUnitsConversionCoefficient(from, to);
	}

	/** Converts an amount of the product from its own unit into to. */
	public double convertUnits(double value, Product product, MeasurementUnit to) {
		return value * getUnitsConversionCoefficient(product, to);
	}

	public double convertUnits(double value, Product product, MeasurementUnit from, MeasurementUnit to) {
		return value * getUnitsConversionCoefficient(product, from, to);
	}

	/** Seconds expressed in the time unit. */
	public double convertFromSeconds(Long seconds, MeasurementUnit timeUnit) {
		// A null duration counts as zero seconds.
		return convertFromSeconds(seconds == null ? 0 : seconds.doubleValue(), timeUnit);
	}

	public double convertFromSeconds(double seconds, MeasurementUnit timeUnit) {
		// Converts from the graph's SECOND unit. If timeUnit is that unit, base returns it and the
		// factor is 1.
		return convertUnits(seconds, base(MeasurementUnitType.Time, SECOND, timeUnit), timeUnit);
	}

	public double convertToDays(double value, MeasurementUnit timeUnit) {
		return convertUnits(value, timeUnit, base(MeasurementUnitType.Time, DAY, timeUnit));
	}

	public double convertFromDays(double days, MeasurementUnit timeUnit) {
		return convertUnits(days, base(MeasurementUnitType.Time, DAY, timeUnit), timeUnit);
	}

	public double convertToKM(double value, MeasurementUnit distanceUnit) {
		return convertUnits(value, distanceUnit, base(MeasurementUnitType.Distance, KM, distanceUnit));
	}

	public double convertFromKM(double km, MeasurementUnit distanceUnit) {
		return convertUnits(km, base(MeasurementUnitType.Distance, KM, distanceUnit), distanceUnit);
	}

	public double convertToKMH(double value, MeasurementUnit speedUnit) {
		return convertUnits(value, speedUnit, base(MeasurementUnitType.Speed, KMH, speedUnit));
	}

	/** The system unit of that name and type known to the graph (e.g. second, day, km). */
	private MeasurementUnit base(MeasurementUnitType type, String name, MeasurementUnit other) {
		// A unit that already has the name is used as is, without checking its type or consulting
		// the graph, so it converts to itself even when the graph is empty.
		if (other != null && name.equals(other.getName())) {
			return other;
		}
		// Takes the first unit in graph order that matches both type and name. If none matches, it
		// throws with other as source and a null target, which is what happens before
		// initConversionsGraph.
		return graph.getAllUnits().stream().filter(u -> u.getUnitType() == type && name.equals(u.getName()))
				.findFirst().orElseThrow(() -> new MissingConversionException(other, null));
	}
}
