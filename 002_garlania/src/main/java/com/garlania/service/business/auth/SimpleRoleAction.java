package com.garlania.service.business.auth;

import com.garlania.data.auth.UserGroup;

/**
 * An action that a user group may take regardless of any object; equal pairs match.
 */
record SimpleRoleAction(UserGroup group, Action action) {
}
