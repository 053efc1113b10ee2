/*
 * Stored by constant name on LEMember, so the constants may be reordered, but renaming one affects
 * terms already saved.
 */
package com.garlania.data.no.constraint;

/**
 * What a member of a flow or storage constraint's internal expression refers to: the stock at the
 * flow's source or destination (for flow constraints), or the flows into or out of the site, or
 * whether there are any (for storage constraints).
 */
public enum InternalVariableType {
	SourceStorage,
	DestinationStorage,
	InFlow,
	OutFlow,
	InFlowExists,
	OutFlowExists
}
