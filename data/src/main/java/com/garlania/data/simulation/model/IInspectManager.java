package com.garlania.data.simulation.model;

/** Keeps the model objects shown in the inspection windows of a run. */
public interface IInspectManager {
}
