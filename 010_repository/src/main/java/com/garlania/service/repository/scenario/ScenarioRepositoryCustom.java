package com.garlania.service.repository.scenario;

import com.garlania.data.IPersistable;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.repository.PartialDataRequest;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.jpa.domain.Specification;

/**
 * Hand-written queries combined into ScenarioRepository. A query failure inside the list methods
 * yields an empty list rather than an exception.
 */
public interface ScenarioRepositoryCustom {

    /**
     * Count the total number of scenario objects within
     *
     * @param scenarioId scenario id
     * @return count
     */
    Long countPersistables(long scenarioId, Class<? extends IPersistable> persistableClass);

    /**
     * Count the total number of persistables
     *
     * @return count
     */
    <T extends IPersistable> Long countPersistables(Class<T> type, Specification<T> specification);

    /**
     * Get all the object Persistable that match the Specification given a class and a partial request
     *
     * @param clazz              Class of the objects
     * @param specification      Specification of the search
     * @param partialDataRequest Partial request filtering
     * @return List of object Persistables
     */
    <T extends IPersistable> List<T> getPersistables(Class<T> clazz, Specification<T> specification, PartialDataRequest<T> partialDataRequest);

    <T extends IPersistable> List<T> getPersistablesFetchingCustomTypeParameters(Class<T> clazz, Specification<T> specification, PartialDataRequest<T> partialDataRequest);

    /**
     * Count the initial objects within a scenario.
     *
     * @param scenario        searched scenario.
     * @param persistableType searched persistable.
     * @param initialState    searched initial state.
     * @param withParent      if we want to search data within the parent(s) too.
     * @return number of persistable's initial objects.
     */
    long getInitialObjectsCount(Scenario scenario, Class<? extends IPersistable> persistableType, InitialState initialState, boolean withParent);

    /**
     * A null or empty name disables the name filter; otherwise it is a substring match where % and
     * _ in name act as wildcards. skip and take page the rows with no ordering, and must not be
     * null.
     */
    List<Scenario> findByProjectIdAndTypeAndNameLike(@NotNull Long projectId, @NotNull ScenarioType type, @Nullable String name, Integer skip, Integer take);
}
