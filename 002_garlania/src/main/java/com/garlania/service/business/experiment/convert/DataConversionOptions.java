package com.garlania.service.business.experiment.convert;

public class DataConversionOptions {
}
