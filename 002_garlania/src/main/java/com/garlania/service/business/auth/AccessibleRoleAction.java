package com.garlania.service.business.auth;

import com.garlania.data.auth.IAccessibleType;
import com.garlania.data.auth.UserGroup;

/**
 * An action that a user group may take on an accessible object of a type; equal triples match.
 */
record AccessibleRoleAction(UserGroup group, IAccessibleType accessibleType, Action action) {
}
