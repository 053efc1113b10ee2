package com.garlania.service.business.experiment.safety_stock;

public class ReplicationCounter {
}
