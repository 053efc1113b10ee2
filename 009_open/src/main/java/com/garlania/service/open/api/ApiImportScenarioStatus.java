package com.garlania.service.open.api;

public class ApiImportScenarioStatus {
}
