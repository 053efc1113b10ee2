/*
 * Translates a string for a given locale by building a new LocalizedMessages around the injected
 * message source on each call and returning its complex-message result for the input.
 */
package com.garlania.service.services;

import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TranslationService {

    private final IAlxMessageSource messageSource;

    public String translate(@NotNull String stringToBeTranslated, @NotNull Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        return localizedMessages.getComplexMessage(stringToBeTranslated);
    }
}
