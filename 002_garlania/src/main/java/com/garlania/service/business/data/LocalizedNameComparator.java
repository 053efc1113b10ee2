package com.garlania.service.business.data;

import com.garlania.data.IPersistable;
import com.garlania.service.localization.IAlxMessageSource;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Objects whose class has a registered message code come first, ordered by the localized message of that code;
 * objects of unregistered classes follow in their natural order
 */

public class LocalizedNameComparator<T extends IPersistable> implements Comparator<T> {

    private final Map<Class<?>, String> messageCodesByClasses;
    private final IAlxMessageSource messageSource;
    private final Locale locale;

    public LocalizedNameComparator(Map<Class<?>, String> messageCodesByClasses, IAlxMessageSource messageSource, Locale locale) {
        this.messageCodesByClasses = messageCodesByClasses;
        this.messageSource = messageSource;
        this.locale = locale;
    }

    @Override
    public int compare(T o1, T o2) {
        String mc1 = messageCodesByClasses.get(o1.getClass());
        String mc2 = messageCodesByClasses.get(o2.getClass());
        if (mc1 != null) {
            if (mc2 != null) {
                // Messages are looked up on every comparison. Two objects of the same registered
                // class compare as 0, so their relative order is left to the sort.
                return messageSource.getMessage(mc1, locale).compareTo(messageSource.getMessage(mc2, locale));
            } else {
                return -1;
            }
        } else {
            if (mc2 != null) {
                return 1;
            } else {
                // This relies on IPersistable being Comparable.
                return o1.compareTo(o2);
            }
        }
    }
}
