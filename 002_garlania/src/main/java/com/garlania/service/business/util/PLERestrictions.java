/*
 * Holds fixed size limits for PLE scenarios and the user-facing error texts built from them, plus
 * two lists of persistable classes grouped as forbidden for NO and for SIM. All texts are
 * formatted once when the class loads, so each message shows the limit constant it is built from.
 */
package com.garlania.service.business.util;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathSelectionMode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class PLERestrictions {
    public static final int MAX_DCS_PLE = 10;
    public static final int MAX_FACTORIES_PLE = 3;
    public static final int MAX_CUSTOMERS_PLE = 100;
    public static final int MAX_LOCATIONS_TO_PLE = 20;
    public static final int MAX_PRODUCTS_PLE = 10;
    public static final int MAX_SUPPLIERS_PLE = 3;
    public static final int MAX_REPLICATIONS_PLE = 10;
    /**
     * String.format fills %-style placeholders in this order: customers, DCs, factories,
     * suppliers, replications; the product and location limits are not passed, so the message
     * pattern must follow this order.
     */
    public static final String FULL_ERROR_MESSAGE = String.format(Messages.PLERestrictions_FULL_ERROR_MESSAGE, MAX_CUSTOMERS_PLE, MAX_DCS_PLE, MAX_FACTORIES_PLE, MAX_SUPPLIERS_PLE, MAX_REPLICATIONS_PLE);
    public static final String REPLICATIONS_ERROR_MESSAGE = String.format(Messages.PLERestrictions_REPLICATIONS_ERROR_MESSAGE, MAX_REPLICATIONS_PLE);
    /**
     * Passed through as it stands, with no limit filled in.
     */
    public static final String GFA_TYPE_ERROR_MESSAGE = Messages.PLERestrictions_GFA_TYPE_ERROR_MESSAGE;
    public static final String GFA_TYPE_ERROR_MESSAGE_2 = Messages.PLERestrictions_GFA_TYPE_ERROR_MESSAGE_2;
    /**
     * These use MessageFormat, so their patterns take {0}-style placeholders, unlike the
     * String.format patterns above.
     */
    public static final String CUSTOMERS_ERROR = MessageFormat.format(Messages.PLERestrictions_CUSTOMERS_ERROR, PLERestrictions.MAX_CUSTOMERS_PLE);
    public static final String DCS_ERROR = MessageFormat.format(Messages.PLERestrictions_DCS_ERROR, PLERestrictions.MAX_DCS_PLE);
    public static final String FACTORIES_ERROR = MessageFormat.format(Messages.PLERestrictions_FACTORIES_ERROR, PLERestrictions.MAX_FACTORIES_PLE);
    public static final String PRODUCTS_ERROR = MessageFormat.format(Messages.PLERestrictions_PRODUCTS_ERROR, PLERestrictions.MAX_PRODUCTS_PLE);
    public static final String SUPPLIERS_ERROR = MessageFormat.format(Messages.PLERestrictions_SUPPLIERS_ERROR, PLERestrictions.MAX_SUPPLIERS_PLE);

    /**
     * PathSelectionMode appears in both lists; each other class belongs to only one.
     */
    private static final List<Class<? extends IPersistable>> NO_FORBIDDEN_CLASSES = new ArrayList<>();
    private static final List<Class<? extends IPersistable>> SIM_FORBIDDEN_CLASSES = new ArrayList<>();

    static {
        NO_FORBIDDEN_CLASSES.add(LinearCustomConstraint.class);
        NO_FORBIDDEN_CLASSES.add(PathSelectionMode.class);
        SIM_FORBIDDEN_CLASSES.add(MilkRunData.class);
        SIM_FORBIDDEN_CLASSES.add(PathSelectionMode.class);
        SIM_FORBIDDEN_CLASSES.add(DemandForecast.class);
        SIM_FORBIDDEN_CLASSES.add(VehicleRestriction.class);
    }



}
