package com.garlania.data.no.constraint.index;

public class LinearIndexArray {
}
