/*
 * Three operations; isOneOf checks membership by identity and returns false when none are given.
 */
package com.garlania.service.business.command;

import java.util.Arrays;

public enum CommandOperation {
    EXECUTE, UNDO, REDO;

    public boolean isOneOf(CommandOperation... operations) {
        return Arrays.stream(operations).anyMatch(t -> t == this);
    }
}
