package com.garlania.service.business;

import com.garlania.service.business.milk_runs.Result;
import com.google.ortools.constraintsolver.FirstSolutionStrategy;
import com.google.ortools.constraintsolver.LocalSearchMetaheuristic;

/**
 * Pairs a {@link Result} with the solver strategies that produced it
 */
record CombinationResult(Result result, FirstSolutionStrategy.Value firstStrategy, LocalSearchMetaheuristic.Value localSearch) { }
