package com.garlania.service.business.experiment.processor;

public class SaveToDashboardPostprocessor {
}
