package com.garlania.data.scenario;

public interface IScenarioPreparer {
}
