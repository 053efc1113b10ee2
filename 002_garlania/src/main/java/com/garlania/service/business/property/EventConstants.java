/*
 * String keys that name kinds of change, shared by the code that raises events and the code that
 * reacts to them. Values are compared as text, so each constant must keep a value distinct from
 * every other one.
 */
package com.garlania.service.business.property;

public class EventConstants {
	
	/**
	 * The value here is not the same as the constant's name, so match on the constant rather than
	 * on its spelling.
	 */
	public static final String SCENARIO_LOCKED = "SCENARIO_LOCKED_STATE";
	
	public static final String PROJECT_CHANGED="PROJECT_CHANGED";
	/**
	 * Some values are spaced phrases and others are upper-case words, so a new key's value cannot
	 * be inferred from its name; each NO_SELECT variant has a value different from its plain
	 * counterpart.
	 */
	public static final String SCENARIO_ADDED="Scenario added";
	public static final String SCENARIO_ADDED_NO_SELECT="Scenario added(no select)";
	public static final String SCENARIO_REMOVED="Scenario removed";

	public static final String RUN_ADDED = "Statistics added";
	public static final String RUN_ADDED_NO_SELECT = "STATISTICS_ADDED_NO_SELECT";
	public static final String RUN_FINISHED = "RUN_FINISHED";
	public static final String RUN_REMOVED = "Statitics removed";
	
	public static final String INITIAL_STATE_ADDED = "Initial state added";
	public static final String INITIAL_STATE_ADDED_NO_SELECT = "Initial state added no select";
	public static final String INITIAL_STATE_REMOVED = "Initial state removed";
	
	public static final String EXTERNAL_TABLE_ADDED = "External table added";
	public static final String EXTERNAL_TABLE_REMOVED = "External table removed";

	/**
	 * The modification, persistable and child keys use the constant name itself as the value.
	 */
	public static final String MODIFICATION_ADDED = "MODIFICATION_ADDED";

	public static final String MODIFICATION_CHANGED = "MODIFICATION_CHANGED";

	public static final String MODIFICATION_REMOVED = "MODIFICATION_REMOVED";

	public static final String PERSISTABLE_ADDED = "PERSISTABLE_ADDED";

	public static final String PERSISTABLE_REMOVED = "PERSISTABLE_REMOVED";

	public static final String CHILD_REMOVED = "CHILD_REMOVED";

	public static final String CHILD_ADDED = "CHILD_ADDED";

	public static final String VALIDATION_STATUS_CHANGED = "VALIDATION_STATUS_CHANGED";

}
