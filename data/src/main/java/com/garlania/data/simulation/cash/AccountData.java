package com.garlania.data.simulation.cash;

public class AccountData {
}
