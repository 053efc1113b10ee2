package com.garlania.service.business.milk_runs;

public class ShipmentUpdateTableRow {
}
