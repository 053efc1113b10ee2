package com.garlania.data.initial_state;

public class InitialProduction {
}
