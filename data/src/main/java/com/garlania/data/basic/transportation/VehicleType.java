package com.garlania.data.basic.transportation;

public class VehicleType {
}
