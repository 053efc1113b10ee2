package com.garlania.data.simulation.sourcing;

public class SiteNumberEntry {
}
