/*
 * Fills caller-supplied lists with a project's default measurement units and the conversion rules
 * between them. generateDefaultUnits walks every MeasurementUnitType value and dispatches each to
 * a per-type case. Weight, volume, time, speed and distance get several units plus rules in both
 * directions from createConversions. Currency gets units only, and order, shipment, vehicle, CO2
 * and pieces get a single unit each. Nothing is cleared or deduplicated, so calling it twice with
 * the same lists doubles every entry.
 */
package com.garlania.service.business.project_units;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultProjectUnitsGenerator {

    /**
     * Appends to both lists in place, so the caller owns them and they must be mutable.
     */
    public static void generateDefaultUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        // Types are handled in enum declaration order, and a type without a case in the switch
        // below adds nothing. projectId must be non-null, since the single-unit cases call
        // longValue() on it.
        Arrays.stream(MeasurementUnitType.values()).forEach(t -> generateDefaultUnits(t, projectUnits, conversions, projectId));
    }

    /**
     * Returns true when the type has a case below and false otherwise.
     */
    private static boolean generateDefaultUnits(MeasurementUnitType type, List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        switch (type)
        {
            case Weight:
                generateWeightUnits(projectUnits, conversions, projectId);
                return true;
            case Volume:
                generateVolumeUnits(projectUnits, conversions, projectId);
                return true;
            case Currency:
                generateCurrencyUnits(projectUnits, conversions, projectId);
                return true;
            case Distance:
                generateDistanceUnits(projectUnits, conversions, projectId);
                return true;
            case Order:
                // Single-unit types get one unit each, with flags true, true, false, and no
                // conversion rule.
                projectUnits.add(new ProjectUnit("i18n-Project-Unit-Order", MeasurementUnitType.Order, true, true, false, projectId.longValue()));
                return true;
            case Shipment:
                projectUnits.add(new ProjectUnit("i18n-Project-Unit-Shipment", MeasurementUnitType.Shipment, true, true, false, projectId.longValue()));
                return true;
            case Vehicle:
                projectUnits.add(new ProjectUnit("i18n-Project-Unit-Vehicle", MeasurementUnitType.Vehicle, true, true, false, projectId.longValue()));
                return true;
            case Speed:
                generateSpeedUnits(projectUnits, conversions, projectId);
                return true;
            case Time:
                generateTimeUnits(projectUnits, conversions, projectId);
                return true;
            case CO2:
                projectUnits.add(new ProjectUnit("i18n-Project-Unit-CO2", MeasurementUnitType.CO2, true, true, false, projectId.longValue()));
                return true;
            case Pcs:
                projectUnits.add(new ProjectUnit("i18n-Project-Unit-pcs", MeasurementUnitType.Pcs, true, true, false, projectId.longValue()));
                return true;
        }
        return false;
    }

    private static void generateWeightUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId) {

        // Across the builders, exactly one unit per type gets the third flag set: kg here, then
        // m3, day, kmh, km and USD.
        ProjectUnit kg = new ProjectUnit("i18n-Project-Unit-kg", MeasurementUnitType.Weight, true, true, true, projectId);
        ProjectUnit lb = new ProjectUnit("i18n-Project-Unit-lb", MeasurementUnitType.Weight, true, true, false, projectId);
        ProjectUnit ton = new ProjectUnit("i18n-Project-Unit-ton", MeasurementUnitType.Weight, true, true, false, projectId);

        // List order follows these add calls, not the construction order above, so lb precedes kg.
        projectUnits.add(lb);
        projectUnits.add(kg);
        projectUnits.add(ton);

        // Each call adds two rules, the second with units and coefficients swapped, so three calls
        // give six weight rules. For example, kg→ton carries (1000, 1) and ton→kg carries (1,
        // 1000).
        conversions.addAll(createConversions(kg, ton, 1000, 1, true, projectId));
        conversions.addAll(createConversions(kg, lb, 1,2.20462, true, projectId));
        conversions.addAll(createConversions(lb, ton, 2204.62, 1, true, projectId));
    }

    private static void generateVolumeUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        // Gallon is created with the fourth flag false, as are week and the GBP and RUB
        // currencies.
        ProjectUnit gal = new ProjectUnit("i18n-Project-Unit-gal", MeasurementUnitType.Volume, true, false, false, projectId);
        ProjectUnit ft3 = new ProjectUnit("i18n-Project-Unit-ft3", MeasurementUnitType.Volume, true, true, false, projectId);
        ProjectUnit m3 = new ProjectUnit("i18n-Project-Unit-m3", MeasurementUnitType.Volume, true, true, true, projectId);
        ProjectUnit liter = new ProjectUnit("i18n-Project-Unit-liter", MeasurementUnitType.Volume, true, true, false, projectId);

        projectUnits.add(m3);
        projectUnits.add(ft3);
        projectUnits.add(gal);
        projectUnits.add(liter);

        // All six pairs of the four volume units get a rule, giving twelve rules with their
        // reverses.
        conversions.addAll(createConversions(liter, m3, 1000, 1, true, projectId));
        conversions.addAll(createConversions(gal, m3, 264.172, 1, true, projectId));
        conversions.addAll(createConversions(ft3, m3, 35.3147, 1, true, projectId));
        conversions.addAll(createConversions(gal, liter, 0.264172, 1, true, projectId));
        conversions.addAll(createConversions(ft3, liter, 0.0353147, 1, true, projectId));
        conversions.addAll(createConversions(ft3, gal, 0.133681, 1, true, projectId));
    }

    private static void generateTimeUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        ProjectUnit second = new ProjectUnit("i18n-Project-Unit-second", MeasurementUnitType.Time, true, true, false, projectId);
        ProjectUnit minute = new ProjectUnit("i18n-Project-Unit-minute", MeasurementUnitType.Time, true, true, false, projectId);
        ProjectUnit hour = new ProjectUnit("i18n-Project-Unit-hour", MeasurementUnitType.Time, true, true, false, projectId);
        ProjectUnit day = new ProjectUnit("i18n-Project-Unit-day", MeasurementUnitType.Time, true, true, true, projectId);
        ProjectUnit week = new ProjectUnit("i18n-Project-Unit-week", MeasurementUnitType.Time, true, false, false, projectId);

        projectUnits.add(second);
        projectUnits.add(minute);
        projectUnits.add(hour);
        projectUnits.add(day);
        projectUnits.add(week);

        // All ten pairs of the five time units are covered, each with its reverse, for twenty
        // rules. For example, hour→week carries (168, 1) and week→hour carries (1, 168).
        conversions.addAll(createConversions(second, minute, 60, 1, true, projectId));
        conversions.addAll(createConversions(second, hour, 3600, 1, true, projectId));
        conversions.addAll(createConversions(second, day, 86400, 1, true, projectId));
        conversions.addAll(createConversions(second, week, 604800, 1, true, projectId));

        conversions.addAll(createConversions(minute, hour, 60, 1, true, projectId));
        conversions.addAll(createConversions(minute, day, 1440, 1, true, projectId));
        conversions.addAll(createConversions(minute, week, 10080, 1, true, projectId));

        conversions.addAll(createConversions(hour, day, 24, 1, true, projectId));
        conversions.addAll(createConversions(hour, week, 168, 1, true, projectId));

        conversions.addAll(createConversions(day, week, 7, 1, true, projectId));
    }

    private static void generateSpeedUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        ProjectUnit mph = new ProjectUnit("i18n-Project-Unit-mph", MeasurementUnitType.Speed, true, true, false, projectId);
        ProjectUnit kmh = new ProjectUnit("i18n-Project-Unit-kmh", MeasurementUnitType.Speed, true, true, true, projectId);

        projectUnits.add(mph);
        projectUnits.add(kmh);

        // One pair with its reverse: kmh→mph carries (1.6093, 1) and mph→kmh carries (1, 1.6093).
        // The distance builder uses the same coefficients for km and mile.
        conversions.addAll(createConversions(kmh, mph, 1.6093, 1, true, projectId));
    }

    private static void generateDistanceUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        ProjectUnit mile = new ProjectUnit("i18n-Project-Unit-mile", MeasurementUnitType.Distance, true, true, false, projectId);
        ProjectUnit km = new ProjectUnit("i18n-Project-Unit-km", MeasurementUnitType.Distance, true, true, true, projectId);

        projectUnits.add(mile);
        projectUnits.add(km);

        conversions.addAll(createConversions(km, mile, 1.6093, 1, true, projectId));
    }

    private static void generateCurrencyUnits(List<ProjectUnit> projectUnits, List<MeasurementUnitsConversionRuleGlobal> conversions, Long projectId)
    {
        // Currencies get units only; no conversion rules are added for them.
        ProjectUnit gbp = new ProjectUnit("i18n-Project-Unit-GBP", MeasurementUnitType.Currency, true, false, false, projectId);
        ProjectUnit usd = new ProjectUnit("i18n-Project-Unit-USD", MeasurementUnitType.Currency, true, true, true, projectId);
        ProjectUnit eur = new ProjectUnit("i18n-Project-Unit-EUR", MeasurementUnitType.Currency, true, true, false, projectId);
        ProjectUnit rub = new ProjectUnit("i18n-Project-Unit-RUB", MeasurementUnitType.Currency, true, false, false, projectId);

        projectUnits.add(gbp);
        projectUnits.add(usd);
        projectUnits.add(eur);
        projectUnits.add(rub);
    }

    /**
     * Builds one rule from projectUnitFrom to projectUnitTo with the coefficients as given. When
     * createReverse is true, it adds a second rule with both units and both coefficients swapped.
     * Example: (second, minute, 60, 1, true) yields second→minute (60, 1) and minute→second (1,
     * 60). The returned list is new and mutable and holds one or two rules.
     */
    public static List<MeasurementUnitsConversionRuleGlobal> createConversions(ProjectUnit projectUnitFrom, ProjectUnit projectUnitTo,
                                             double fromCoefficient, double toCoefficient, boolean createReverse, Long projectId) {

        List<MeasurementUnitsConversionRuleGlobal> result = new ArrayList<>();

        result.add(new MeasurementUnitsConversionRuleGlobal(projectUnitFrom, projectUnitTo, fromCoefficient, toCoefficient, projectId));
        if(createReverse)
        {
            result.add(new MeasurementUnitsConversionRuleGlobal(projectUnitTo, projectUnitFrom, toCoefficient, fromCoefficient, projectId));
        }

        return result;
    }

}
