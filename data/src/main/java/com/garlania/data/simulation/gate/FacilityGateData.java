package com.garlania.data.simulation.gate;

public class FacilityGateData {
}
