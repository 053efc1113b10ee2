package com.garlania.service.business.experiment.simulation;

public class DemandManager {
}
