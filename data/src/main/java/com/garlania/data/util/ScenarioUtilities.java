package com.garlania.data.util;

public class ScenarioUtilities {
}
