/*
 * Implements the custom ProjectUnit query by calling a database stored procedure through the
 * injected EntityManager and copying its rows into a typed list.
 */
package com.garlania.service.repository.persistable;

import com.garlania.data.basic.units.ProjectUnit;

import jakarta.persistence.EntityManager;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.StoredProcedureQuery;

import java.util.ArrayList;
import java.util.List;

public class ProjectUnitsRepositoryImpl implements ProjectUnitsRepositoryCustom{

    @PersistenceContext
    private EntityManager entityManager;


    @Override
    public List<ProjectUnit> getAllScenarioNonSystemProjectUnits(Long scenarioId) {

        StoredProcedureQuery query = entityManager
                .createStoredProcedureQuery("get_all_scenario_non_system_project_units", ProjectUnit.class);
        // The scenario id is bound as the first positional input, and it must be registered before
        // it is set.
        query.registerStoredProcedureParameter(1, Long.class, ParameterMode.IN);
        query.setParameter(1, scenarioId);

        query.execute();

        var result = new ArrayList<ProjectUnit>();
        // getResultList is untyped, so each row, mapped through the ProjectUnit result class, is
        // cast and copied, and no rows give an empty list.
        for (Object o : query.getResultList()) {
            result.add((ProjectUnit) o);
        }

        return result;
    }
}
