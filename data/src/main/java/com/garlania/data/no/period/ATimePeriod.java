package com.garlania.data.no.period;

public class ATimePeriod {
}
