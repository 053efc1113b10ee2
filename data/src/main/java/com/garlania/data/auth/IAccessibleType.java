package com.garlania.data.auth;

/**
 * Marks the kinds of accessible objects that access rules are defined for (scenario types,
 * experiment types, ...).
 */
public interface IAccessibleType {
}
