/*
 * Orders group elements in tiers. Dynamic elements come first, then elements whose object name
 * starts with a listed special character, then the rest. Within a tier, elements are ordered by
 * localizedName using String.compareTo, which is case-sensitive, and a null localizedName there
 * throws.
 */
package com.garlania.service.business.data;

import com.garlania.service.api.ApiIdNameObject;

import java.util.Comparator;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class GroupNameComparator<T extends GroupNameComparator.Element> implements Comparator<T> {

    @Getter
    @AllArgsConstructor
    public static class Element {

        private ApiIdNameObject object;
        private String localizedName;
        private boolean isDynamic;
    }

    // Group names starting with these chars are sorted before the others
    private final String []specialChars = {"["};

    /**
     * Returns -1 or 1 when exactly one flag is set, and the name comparison when both are set. It
     * returns empty when neither is set, so the caller moves on to the next tier.
     */
    private Optional<Integer> compare(T o1, T o2, boolean o1Exists, boolean o2Exists) {
        if (o1Exists) {
            if (o2Exists) {
                return Optional.of(o1.getLocalizedName().compareTo(o2.getLocalizedName()));
            } else {
                return Optional.of(-1);
            }
        } else {
            if (o2Exists) {
                return Optional.of(1);
            }
        }
        return Optional.empty();
    }

    @Override
    public int compare(T o1, T o2) {
        Optional<Integer> compareResult = compare(o1, o2, o1.isDynamic(), o2.isDynamic());
        if (compareResult.isPresent()) {
            return compareResult.get();
        } else {
            for(int i = 0; i < specialChars.length; i++) {
                // Tier membership is tested on the object's raw name, while order inside a tier
                // uses localizedName.
                compareResult = compare(o1,o2, o1.getObject().getName().startsWith(specialChars[i]), o2.getObject().getName().startsWith(specialChars[i]));
                if (compareResult.isPresent()) {
                    return compareResult.get();
                }
            }
            // Example: A is dynamic with name "b", B has name "[x", and C has name "a". A sorts
            // first as the only dynamic element, then B because of "[", then C, giving A, B, C.
            return o1.getLocalizedName().compareTo(o2.getLocalizedName());
        }
    }
}
