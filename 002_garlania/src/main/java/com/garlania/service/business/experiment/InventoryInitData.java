package com.garlania.service.business.experiment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores initial inventory data: amount shipped/produced and different amounts
 * received from various facilities and respective travel times to the
 * destination facility
 */
public class InventoryInitData {
    private double amountShipped;

    /**
     * The received amounts and travel times are parallel lists. addReceived is the only writer and
     * keeps their indices aligned.
     */
    private final List<Double> amountReceived = new ArrayList<>();

    private final List<Double> travelTimeByAmountReceived = new ArrayList<>();

    private double dailyDemand;

    public void addAmountShipped(double amount) {
        amountShipped += amount;
    }

    public void addReceived(double amount,
                            double travelTime) {
        amountReceived.add(amount);
        travelTimeByAmountReceived.add(travelTime);
    }

    public double getTotalAmountShipped() {
        return amountShipped;
    }

    public double getTotalAmountReceived() {
        return amountReceived.stream().mapToDouble(a -> a).sum();
    }

    /**
     * Time weighted by received amount or simply 0 if nothing received at all.
     * 
     * @return weighted travel time
     */
    public double getWeightedTravelTime() {
        // For example, 10 units at time 2 and 30 units at time 4 give (20 + 120) / 40 = 3.5. A
        // total of zero or less returns 0.
        double totalAmount = 0d;
        double res = 0d;
        for (int i = 0; i < amountReceived.size(); i++) {
            double amount = amountReceived.get(i);
            res += amount * travelTimeByAmountReceived.get(i);
            totalAmount += amount;
        }
        if (totalAmount > 0d) {
            return res / totalAmount;
        } else {
            return 0d;
        }
    }

    /**
     * True after any addReceived call, even one with amount 0.
     */
    public boolean hasSources() {
        return !amountReceived.isEmpty();
    }

    public double getDailyDemand() {
        return dailyDemand;
    }

    public void setDailyDemand(double dailyDemand) {
        this.dailyDemand = dailyDemand;
    }
}
