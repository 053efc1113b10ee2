/*
 * Holds one row of cost-to-serve figures, keyed by iteration, period, product, source and
 * destination, as plain mutable fields with Lombok-generated accessors.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
class CostToServeRowData {
  private int iteration;
  private String period;
  private String product;
  private String source;
  private String destination;

  private double amount;

  /**
   * Every numeric figure starts at 0.0 until set, and nothing here keeps per-item and total values
   * consistent with each other or with amount.
   */
  private double productionCostPerUnit;
  private double productionCostTotal;
  private double distanceTotal;
  private double transportationCostTotal;
  private double carryingCostTotal;
  private double inCostTotal;
  private double outCostTotal;
  private double otherCostTotal;
  private double ctsTotal;
  private double ctsPerItem;
  private double revenuePerItem;
  private double revenueTotal;
  private double profitPerItem;
  private double profitTotal;
  private double tariffTotal;
  private double tariffPerItem;
  private double customerTariffTotal;
  private double customerTariffPerItem;
  private double initialCostTotal;
  private double initialCostPerItem;
  private double supplyCostTotal;
  private double supplyCostPerItem;
  private double penaltyPerItem;
  private double penaltyTotal;
  private String distanceUnit;
  private String productUnit;

  /**
   * No initializer, so this stays null until a setter assigns a list.
   */
  private List<LegMetrics> legMetrics;

  private double factor;
}
