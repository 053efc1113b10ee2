package com.garlania.service.business.milk_runs.util;

public class HashUtils {
}
