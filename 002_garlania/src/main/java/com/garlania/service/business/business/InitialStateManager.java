/*
 * Keeps the list of initial states and edits them through the base manager's command mechanism, so
 * each change runs via execute with a username. Removing a state first builds one compound
 * command. That command deletes the scenario's persistables of five initial-state kinds that point
 * at the state and clears it from run configurations. The state is then dropped from the list and,
 * when commit is set, from the entity manager.
 */
package com.garlania.service.business.business;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialProduction;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.business.AbstractManager;
import com.garlania.service.business.command.CompoundCommand;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class InitialStateManager extends AbstractManager {

  /**
   * Adds to the in-memory list and persists only when commit is true, so callers can add first and
   * persist later.
   */
  public void addInternal(InitialState initialState, boolean commit) {
    getInitialStates().add(initialState);
    if (commit) {
      entityManager.persist(initialState);
    }
  }

  @Override
  public void setUndoable(IModelObject element, String propertyName, Object newValue,
      String requestedUsername) {
    // An element that is not an InitialState fails the cast and is rethrown as a RuntimeException
    // with no message; a null element passes the cast.
    InitialState state;
    try {
      state = (InitialState) element;
    } catch (Exception e) {
      throw new RuntimeException();
    }
    // No command runs when the new value equals the current one, including when both are null.
    if (!Objects.equals(newValue, getValue(element, propertyName))) {
      // A detached instance is merged first so the managed copy also gets the change; two set
      // commands then run, one per instance, under the same username.
      if (!entityManager.contains(state)) {
        // apply the change to the managed copy as well as to the detached instance
        InitialState managed = entityManager.merge(state);
        execute(createSetCommand(managed, propertyName, newValue), requestedUsername);
        execute(createSetCommand(state, propertyName, newValue), requestedUsername);
      } else {
        execute(createSetCommand(state, propertyName, newValue), requestedUsername);
      }
    }
  }

  public void removeSimple(InitialState initialState) {
    getInitialStates().remove(initialState);
  }

  public void remove(InitialState initialState, boolean commit) {
    // Does nothing unless the state is in the list returned by getInitialStates.
    if (getInitialStates().contains(initialState)) {
      // Dependent changes are gathered into one compound command so that a single execute call
      // runs them together.
      CompoundCommand command = new CompoundCommand();
      Scenario scenario = initialState.getScenario();
      // Without a scenario, no dependents are looked up and only the list and the entity manager
      // are touched.
      if (scenario != null) {
        Stream.of(InitialOrder.class, InitialShipment.class, InitialProduction.class,
            InitialStock.class, InitialEvent.class).forEach(c -> {
              List<IPersistable> toRemove = (List) scenario.getPersistables(true, c).stream()
                  .filter(p -> initialState.equals(p.getInitialState()))
                  .collect(Collectors.toList());
              if (toRemove.size() > 0) {
                command.addCommand(ALXWorkspace.getInstance().getPersistableManager()
                    .createRemovePersistablesCommand(UUID.randomUUID().toString(), scenario, toRemove, null));
              }
            });
        // Run configurations that use this state keep existing, but their initialState property is
        // set to null.
        ALXWorkspace.getInstance().getExperimentManager().getRunConfigurations(scenario, true).stream().forEach(rc -> {
          if (initialState.equals(rc.getInitialState())) {
            command.addCommand(ALXWorkspace.getInstance().getCommonManager()
                .createSetCommand(rc, "initialState", null));
          }
        });
        // Runs with a null username, and runs even when no sub-command was added.
        execute(command, null);
      }
      removeSimple(initialState);
      if (commit) {
        // A detached instance is merged first so that remove receives a managed entity.
        entityManager.remove(entityManager.contains(initialState) ? initialState
            : entityManager.merge(initialState));
      }
    }

  }

  public List<InitialState> getInitialStates() {
    return Collections.emptyList();
  }

  /**
   * The scenario must not be null, since equals is called on it for each state.
   */
  public List<InitialState> getInitialStates(Scenario scenario) {
    return getInitialStates().stream().filter(r -> scenario.equals(r.getScenario()))
        .collect(Collectors.toList());
  }

  /**
   * States of the scenario that share a name collapse into one entry.
   */
  public Set<String> geInitialStateNames(Scenario scenario) {
    return getInitialStates(scenario).stream().map(r -> r.getName()).collect(Collectors.toSet());
  }
}
