package com.garlania.data.scenario.structure;

public interface StructureLayout {
}
