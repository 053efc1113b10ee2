/*
 * Builds an Excel base file name of the form project - case - scenario. Characters that Windows
 * forbids in file names are replaced with underscores, and the prepended parts are shortened so
 * that the name plus the .xlsx suffix fits in 200 characters.
 */
package com.garlania.service.services.helpers;

import org.jetbrains.annotations.Nullable;

public class FileNameBuilder {

    private static final int MAX_FILENAME_LENGTH = 200;
    private static final String SEPARATOR = " - ";
    private static final String ELLIPSIS = "...";
    private static final String EXTENSION = ".xlsx";

    public static String buildBaseFileNameXlsx(@Nullable String projectName,
                                               @Nullable String caseName,
                                               String scenarioName) {

        /*
        sanitize all input
         */
        projectName = sanitize(projectName);
        caseName = sanitize(caseName);
        scenarioName = sanitize(scenarioName);

        // This leaves 195 characters for the base; the length of the extension is reserved here
        // but the extension is not appended.
        int maxBaseLength = MAX_FILENAME_LENGTH - EXTENSION.length();

        // The scenario name is kept whole, and only the case and project names can be shortened; a
        // null scenario name becomes an empty string.
        String result = scenarioName;

        // caseName
        result = prependPart(result, caseName, maxBaseLength);

        // projectName second
        result = prependPart(result, projectName, maxBaseLength);

        return result;
    }

    private static String prependPart(String result,
                                      String part,
                                      int maxBaseLength) {

        if (isEmpty(part)) {
            return result;
        }

        int newLength = part.length() + SEPARATOR.length() + result.length();

        if (newLength > maxBaseLength) {
            // Example: a 150-character result leaves 195 - 153 = 42 characters for the part, which
            // becomes its first 39 characters followed by the ellipsis.
            int maxPartLen = maxBaseLength -
                    (SEPARATOR.length() + result.length());

            // A space of three characters or fewer could hold only the ellipsis, so the part and
            // its separator are both left out.
            if (maxPartLen <= ELLIPSIS.length()) {
                return result; // part would be too small
            }

            part = part.substring(0, maxPartLen - ELLIPSIS.length()) + ELLIPSIS;
        }

        return part + SEPARATOR + result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String sanitize(String input) {
        if (input == null) return "";

        // replace all Windows forbidden characters
        return input.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
