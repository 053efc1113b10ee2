/*
 * Holds the distance and cost figures of one chain leg between two points, as priced by the
 * calculator and written into the wide table's per-leg columns.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

record LegMetrics(String from, String to,
                  double distance,
                  double transportationCost,
                  double inCost, // Складские издержки
                  double outCost, // Выходные издержки
                  double carryingCost,
                  double otherCost,
                  double cts, // Себестоимость
                  double tariff, // Тариф
                  double customerTariff, // Тариф покупателей
                  double initialCost, // Начальные затраты
                  double penalty) {
}
