/*
 * Decides whether the logged-in user may perform an action, either a global one or one on a
 * scenario, experiment, result run or external table. The constructor fills lookup sets of
 * group/action and group/type/action tuples, and each check builds a tuple for the current user
 * and tests membership. Per-object checks first consult the object's own access rule, then the
 * group sets, then custom per-user rules loaded from the database on first use and cached until
 * clearCache. The current user always comes from the LoginProvider singleton.
 */
package com.garlania.service.business.auth;

import com.garlania.data.auth.AccessRule;
import com.garlania.data.auth.CustomAccessRule;
import com.garlania.data.auth.IAccessible;
import com.garlania.data.auth.IAccessibleType;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.AbstractManager;

import jakarta.persistence.TypedQuery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AccessManager extends AbstractManager {
    /**
     * External tables have no type enum, so this single anonymous instance stands for all of them
     * in rule tuples.
     */
    private final static IAccessibleType EXTERNAL_TABLE_DATA_ACCESSIBLE_TYPE = new IAccessibleType() {
    };

    /**
     * Every accessible type: each scenario and experiment type, one result type per experiment
     * type, and the external-table marker; the constructor grants rules over this whole set.
     */
    private static final Set<IAccessibleType> ALL_ACCESSIBLE_TYPES = new HashSet<>();

    static {
        ALL_ACCESSIBLE_TYPES.addAll(Arrays.asList(ScenarioType.values()));
        ALL_ACCESSIBLE_TYPES.addAll(Arrays.asList(ExperimentType.values()));
        ALL_ACCESSIBLE_TYPES.addAll(Arrays.stream(ExperimentType.values()).map(t -> ExperimentResultAccessibleType.get(t)).collect(Collectors.toList()));
        ALL_ACCESSIBLE_TYPES.add(EXTERNAL_TABLE_DATA_ACCESSIBLE_TYPE);
    }

    private List<CustomAccessRule> customAccessRules;

    private final Set<SimpleRoleAction> simpleRoleActions;
    /**
     * Tuples granted on any object of the type, whoever created it; only ServerAdmin receives
     * entries here.
     */
    private final Set<AccessibleRoleAction> notOwnAccessibleRoleActions = new HashSet<>();

    /**
     * Tuples granted only when the current user created the object; ServerAdmin and User both get
     * every action on every type.
     */
    private final Set<AccessibleRoleAction> ownAccessibleRoleActions = new HashSet<>();

    public AccessManager() {
        simpleRoleActions = new HashSet<>();

        ALL_ACCESSIBLE_TYPES.stream()
                .forEach(t -> {
                    addOwnAccessibleAction(UserGroup.ServerAdmin, t, Action.values());
                    addNotOwnAccessibleAction(UserGroup.ServerAdmin, t, Action.values());
                });

        addSimpleAction(UserGroup.ServerAdmin,
                Action.CreateScenario,
                Action.ImportScenario,
                Action.ImportExampleScenario,
                Action.ManageUsers,
                Action.ManageAccess,
                Action.ManageProjectUnits,
                Action.ManageMapCache,
                Action.ManageExtensions
        );

        // Regular users get every action on every type, but only on objects they created, since
        // they get no not-own entries.
        ALL_ACCESSIBLE_TYPES.stream()
                .forEach(t -> {
                    addOwnAccessibleAction(UserGroup.User, t, Action.values());
                });

        // The same global actions as ServerAdmin except ManageUsers.
        addSimpleAction(UserGroup.User,
                Action.CreateScenario,
                Action.ImportScenario,
                Action.ImportExampleScenario,
                Action.ManageAccess,
                Action.ManageProjectUnits,
                Action.ManageMapCache,
                Action.ManageExtensions
        );
    }

    private void addNotOwnAccessibleAction(UserGroup group, IAccessibleType accessibleType, Action... actions) {
        Arrays.stream(actions).forEach(action -> notOwnAccessibleRoleActions.add(new AccessibleRoleAction(group, accessibleType, action)));
    }

    private void addOwnAccessibleAction(UserGroup group, IAccessibleType accessibleType, Action... actions) {
        Arrays.stream(actions).forEach(action -> ownAccessibleRoleActions.add(new AccessibleRoleAction(group, accessibleType, action)));
    }

    private void addSimpleAction(UserGroup group, Action... actions) {
        Arrays.stream(actions).forEach(action -> simpleRoleActions.add(new SimpleRoleAction(group, action)));
    }

    /**
     * Maps an object to the type key used in rule tuples; result runs map through
     * ExperimentResultAccessibleType so they are ruled separately from their experiment. Any other
     * IAccessible throws IllegalArgumentException.
     */
    private static IAccessibleType getAccessibleType(IAccessible o) {
        if (o instanceof Scenario) {
            return ((Scenario) o).getType();
        } else if (o instanceof IExperimentData) {
            return ((IExperimentData) o).getType();
        } else if (o instanceof IExperimentRun) {
            return ExperimentResultAccessibleType.get(((IExperimentRun<?>) o).getExperimentData().getType());
        } else if (o instanceof ExternalTableData) {
            return EXTERNAL_TABLE_DATA_ACCESSIBLE_TYPE;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Grants in this order: the object's own access rule passing accessRuleCheck, a not-own tuple
     * for the user's group, an own tuple when the user is the creator, and finally the first
     * custom rule for this object and user. For example, a User viewing another user's experiment,
     * with no canView on its rule and no custom rule, falls through every step and gets false.
     */
    private boolean defaultCheck(IAccessible accessible, Action action, Predicate<AccessRule> accessRuleCheck) {
        User user = LoginProvider.getInstance().getUser();
        if (LoginProvider.getInstance().getUser() == null || accessible == null) {
            return false;
        }
        if (accessRuleCheck.test(accessible.getAccessRule())) {
            return true;
        }
        // The tuple uses the object's type, so an object of an unsupported class throws here
        // rather than yielding false.
        AccessibleRoleAction o = new AccessibleRoleAction(user.getGroup(), getAccessibleType(accessible), action);
        if (notOwnAccessibleRoleActions.contains(o)) {
            return true;
        }
        if (user.equals(accessible.getCreator()) && ownAccessibleRoleActions.contains(o)) {
            return true;
        }
        // The custom rule is tested with the same flag predicate as the object's own rule.
        CustomAccessRule customRule = findRule(accessible, user);
        if (customRule != null) {
            return accessRuleCheck.test(customRule.getAccessRule());
        }
        return false;
    }

    /**
     * Global actions depend only on the user's group, and with nobody logged in the answer is
     * always false.
     */
    private boolean checkSimpleAction(Action action) {
        User user = LoginProvider.getInstance().getUser();
        if (LoginProvider.getInstance().getUser() == null) {
            return false;
        }
        return simpleRoleActions.contains(new SimpleRoleAction(user.getGroup(), action));
    }

    public boolean canCreateScenario() {
        return checkSimpleAction(Action.CreateScenario);
    }

    public boolean canImportScenario() {
        return checkSimpleAction(Action.ImportScenario);
    }

    public boolean canImportExample() {
        return checkSimpleAction(Action.ImportExampleScenario);
    }

    /**
     * The lambda picks which AccessRule flag answers for the action; view and run both read
     * canView, while export and convert both read canCopy.
     */
    public boolean canViewExperiment(IExperimentData experiment) {
        return defaultCheck(experiment, Action.ViewExperiment, r -> r.canView);
    }

    public boolean canRunExperiment(IExperimentData experiment) {
        return defaultCheck(experiment, Action.RunExperiment, r -> r.canView);
    }

    public boolean canEditExperiment(IExperimentData experiment) {
        return defaultCheck(experiment, Action.EditExperiment, r -> r.canEdit);
    }

    public boolean canViewResults(IExperimentRun<?> run) {
        return defaultCheck(run, Action.ViewResults, r -> r.canView);
    }

    public boolean canEditResults(IExperimentRun<?> run) {
        return defaultCheck(run, Action.EditResults, r -> r.canEdit);
    }

    public boolean canExportResults(IExperimentRun<?> run) {
        return defaultCheck(run, Action.ExportResults, r -> r.canCopy);
    }

    public boolean canRemoveResults(IExperimentRun<?> run) {
        return defaultCheck(run, Action.RemoveResults, r -> r.canDelete);
    }

    public boolean canConvertResults(IExperimentRun<?> run) {
        return defaultCheck(run, Action.ConvertResults, r -> r.canCopy);
    }

    public boolean canManageUsers() {
        return checkSimpleAction(Action.ManageUsers);
    }

    public boolean canManageAccess() {
        return checkSimpleAction(Action.ManageAccess);
    }

    public boolean canManageProjectUnits() {
        return checkSimpleAction(Action.ManageProjectUnits);
    }

    public boolean canManageMapCache() {
        return checkSimpleAction(Action.ManageMapCache);
    }
     public boolean canManageExtensions() {
        return checkSimpleAction(Action.ManageExtensions);
    }

    /**
     * Linear scan of all cached custom rules; rules with a null AccessRule are skipped, so they
     * cannot end the search early.
     */
    private CustomAccessRule findRule(IAccessible accessible, User user) {
        return getCustomAccessRules()
                .stream()
                .filter(rule -> accessible.equals(rule.getAccessible())
                        && user.equals(rule.getUser())
                        && rule.getAccessRule() != null)
                .findFirst()
                .orElse(null);
    }

    /**
     * Persists through the inherited entity manager and appends to the cache, so checks see the
     * new rule without a reload.
     */
    public void add(CustomAccessRule customAccessRule) {
        entityManager.persist(customAccessRule);
        getCustomAccessRules().add(customAccessRule);
    }
    
    /**
     * Removes the rule from both the database and the cached list so the two stay in step.
     */
    public void remove(CustomAccessRule customAccessRule) {
        entityManager.remove(customAccessRule);
        getCustomAccessRules().remove(customAccessRule);
    }
    
    /**
     * Loads every custom rule on first use and keeps the list until clearCache; rules changed
     * other than through add and remove are not seen until then.
     */
    public List<CustomAccessRule> getCustomAccessRules() {
        if (customAccessRules == null) {
            TypedQuery<CustomAccessRule> q = entityManager.createQuery("select u from CustomAccessRule u", CustomAccessRule.class);
            customAccessRules = q.getResultList();
        }
        return customAccessRules;
    }

    /**
     * Makes the next lookup query the database again.
     */
    public void clearCache() {
        customAccessRules = null;
    }
}
