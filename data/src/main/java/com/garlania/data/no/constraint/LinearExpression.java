package com.garlania.data.no.constraint;

public class LinearExpression {
}
