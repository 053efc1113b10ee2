package com.garlania.data.no.constraint;

public enum RhsType {
	BOOL_VAR, CONT_VAR, EXPRESSION, INT_VAR, LIMIT_INPUTS, LIMIT_OUTPUTS, MAX, MIN, PIECEWISE, SEMI_CONT_VAR, STEP;
}
