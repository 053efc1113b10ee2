package com.garlania.data.simulation.time_windows;

public class TimeWindowType {
}
