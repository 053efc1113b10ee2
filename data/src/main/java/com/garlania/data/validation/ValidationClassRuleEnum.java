package com.garlania.data.validation;

public class ValidationClassRuleEnum {
}
