package com.garlania.data.simulation.fleet;

public class VehicleRestriction {
}
