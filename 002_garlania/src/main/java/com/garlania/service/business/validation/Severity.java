package com.garlania.service.business.validation;

public class Severity {
}
