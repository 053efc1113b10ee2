package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.resource.Messages;

/**
 * The Enum CLType represents constraint or variable type
 */
public enum CLType {

	/** The C lb. */
	C_LB(Messages.CLType_Constraint_lower_bound),
	/** The C ub. */
	C_UB(Messages.CLType_Constraint_upper_bound),
	/** The C eq. */
	C_EQ(Messages.CLType_Constraint_equality),
	/** The V lb. */
	V_LB(Messages.CLType_Variable_lower_bound),
	/** The V ub. */
	V_UB(Messages.CLType_Variable_upper_bound),
	/** The V eq. */
	V_EQ(Messages.CLType_Fixed_var),
	/** The S S. */
	S_S(Messages.CLType_Site_state),
	/** C D */
	C_D(Messages.CLType_Customer_demand),
	/** P C */
	P_C(Messages.CLType_Production_capacity),
	/** S B M */
	SBM(Messages.CLType_BigM_too_small),
	/** Min flow constraint */
	MFC_LB(Messages.CLType_MFC_lower_bound),
	/** Max flow constraint */
	MFC_UB(Messages.CLType_MFC_upper_bound),
	/** flow lower constraint */
	F_LB(Messages.CLType_Flow_lower_bound),
	/** flow upper constraint */
	F_UB(Messages.CLType_Flow_upper_bound),
	/** site state special order set */
	S_S_S(Messages.CLType_Site_state_SOS),
	/** indicator constraint */
	I_C(Messages.CLType_Indicator_Constraint),

	/**
	 * Custom constraints are the last constant. Keep new constants in mind if anything relies on
	 * ordinal order.
	 */
	C_C(Messages.CLType_Custom_Constraint);

	private final String text;

	/**
	 * Returns the Messages text, not the constant name. Use name() wherever a stable identifier is
	 * needed.
	 */
	@Override
	public String toString() {
		return text;
	}

	CLType(String text) {
		this.text = text;
	}
}
