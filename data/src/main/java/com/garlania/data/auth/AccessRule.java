/*
 * Enumerates access levels as four fixed permission flags, read directly from public final fields.
 */
package com.garlania.data.auth;

/**
 * What any user may do with an object.
 */
public enum AccessRule {
	Full(true, true, true, true),
	/**
	 * View allows viewing only; editing, copying and deleting are all denied.
	 */
	View(true, false, false, false);

	public final boolean canView;
	public final boolean canEdit;
	public final boolean canCopy;
	public final boolean canDelete;

	AccessRule(boolean canView, boolean canEdit, boolean canCopy, boolean canDelete) {
		this.canView = canView;
		this.canEdit = canEdit;
		this.canCopy = canCopy;
		this.canDelete = canDelete;
	}
}
