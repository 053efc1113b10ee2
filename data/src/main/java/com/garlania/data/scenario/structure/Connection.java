package com.garlania.data.scenario.structure;

public class Connection {
}
