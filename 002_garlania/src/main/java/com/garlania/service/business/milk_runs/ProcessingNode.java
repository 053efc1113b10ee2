/*
 * Contract for nodes that report processing time in seconds, alone or with gate processing added.
 */
package com.garlania.service.business.milk_runs;

public interface ProcessingNode {
    long getTimeProcessingSec();
    long getTimeProcessingPlusGateProcessingSec();
}
