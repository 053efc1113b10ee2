package com.garlania.service.business.experiment.to;

public class CapacitatedTransportOptimizationExp {
}
