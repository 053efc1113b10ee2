package com.garlania.data.simulation.model;

/** An order to produce products at a factory. */
public interface IProductionOrder {
}
