package com.garlania.service.business.xlsx.exceptions;

public class IncorrectFormulaException {
}
