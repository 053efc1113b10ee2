/*
 * Contract for objects bound to a Gate that can be compared by gate.
 */
package com.garlania.service.business.milk_runs;

import org.jetbrains.annotations.NotNull;

public interface GateHolder {
    Gate getGate();

    boolean isAtSameGate(@NotNull GateHolder gateHolder);
}
