/*
 * Static factories that build RunStatusDetails for a run status, either from an exception or from
 * message text, setting only the fields each overload receives.
 */
package com.garlania.service.business;

import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.RunStatusDetails;

import java.util.Arrays;
import java.util.stream.Collectors;

public class RunStatusDetailsHelper {

    /**
     * The message is the exception's localized message and the description is its stack trace, one
     * frame per line; a null exception throws.
     */
    public static RunStatusDetails createPropertyError(RunStatus status, Exception ee) {
        return RunStatusDetails.builder().runStatus(status).message(ee.getLocalizedMessage()).description(Arrays
                .stream(ee.getStackTrace())
                .map(StackTraceElement::toString)
                .collect(Collectors.joining("\n"))).build();
    }

    public static RunStatusDetails createPropertyError(RunStatus status, String message) {
        return RunStatusDetails.builder().runStatus(status).message(message).build();
    }

    public static RunStatusDetails createPropertyError(RunStatus status, String message, String description) {
        return RunStatusDetails.builder().runStatus(status).message(message).description(description).build();
    }

    /**
     * Message and parameter are joined with a colon, and so are message and description; for
     * example, message "Missing" with parameter "rate" gives "Missing: rate", and a null argument
     * appears as "null".
     */
    public static RunStatusDetails createPropertyError(RunStatus status, String message, String parameter,
                                                       String description
    ) {
        return RunStatusDetails.builder()
                .runStatus(status)
                .message(message + ": " + parameter)
                .description(message + ": " + description)
                .build();
    }
}
