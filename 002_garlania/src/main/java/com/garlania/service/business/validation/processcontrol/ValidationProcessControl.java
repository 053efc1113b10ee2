package com.garlania.service.business.validation.processcontrol;

public class ValidationProcessControl {
}
