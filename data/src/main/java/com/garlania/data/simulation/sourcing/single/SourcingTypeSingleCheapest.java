package com.garlania.data.simulation.sourcing.single;

public class SourcingTypeSingleCheapest {
}
