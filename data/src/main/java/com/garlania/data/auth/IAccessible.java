/*
 * Exposes the general access rule and the creator that access checks read.
 */
package com.garlania.data.auth;

/**
 * An object whose use is governed by access rules: its own rule for everybody, its creator, and
 * custom rules per user.
 */
public interface IAccessible {

	AccessRule getAccessRule();

	User getCreator();
}
