package com.garlania.data.basic.demand;

public class IDemandType {
}
