/*
 * Computes the total shipment amount for last-mile optimization rows by converting each
 * destination's quantity into one measurement unit and summing the results. setAmount writes that
 * total onto a ShipmentTableRow. On failure it clears the amount instead and records a localized
 * message under ERROR_KEY_AMOUNT in the caller's error map.
 */
package com.garlania.service.business.util;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MissingConversionException;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.localization.LocalizedMessages;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class LastMileOptimizationManagerUtils {

  private LastMileOptimizationManagerUtils() {
  }

  /**
   * MissingConversionException is caught before the general Exception, so its own message,
   * localized through getComplexMessage, is kept. Any other failure, such as a null quantity, gets
   * the generic invalid-status message. An earlier entry under the same key is replaced.
   */
  public static void setAmount(ShipmentTableRow shipmentTableRow, @NotNull Map<String, String> validationErrorKeyToError, List<LastMileOptimizationNode> destinations, MeasurementUnit measurementUnit, ScenarioUnitConverter scenarioUnitConverter, LocalizedMessages localizedMessages) {
    try {
      Double amount = computeAmount(destinations, scenarioUnitConverter, measurementUnit);
      shipmentTableRow.setAmount(amount);
    } catch (MissingConversionException mce) {
      shipmentTableRow.setAmount(null);
      validationErrorKeyToError.put("ERROR_KEY_AMOUNT", localizedMessages.getComplexMessage(mce.getLocalizedMessage()));
      log.warn("Cannot find conversion rule while set shipment table amount value: {}", mce.getLocalizedMessage());

    } catch (Exception e) {
      shipmentTableRow.setAmount(null);
      validationErrorKeyToError.put("ERROR_KEY_AMOUNT", localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid));
      log.warn("Error while set shipment table amount value: {}", e.getLocalizedMessage());
    }
  }

  /**
   * Converts each destination's quantity for its own product or wrapper into measurementUnit and
   * sums the results; converted values 2.0 and 3.5 give 5.5, and an empty list gives 0.0.
   */
  public static Double computeAmount(List<LastMileOptimizationNode> destinations, ScenarioUnitConverter scenarioUnitConverter, MeasurementUnit measurementUnit) {
    return destinations.stream()
        .mapToDouble(destination -> scenarioUnitConverter.convertUnits(destination.getQuantity().doubleValue(), destination.getProductOrWrapper(), measurementUnit))
        .sum();
  }
}
