package com.garlania.service.business;

/**
 * Интерфейс для сервиса, отвечающего за проверку валидности лицензии.
 */
public interface ILicenseValidator {

    /**
     * Returns true when the given license key passes validation.
     */
    boolean hasValidLicense(String licenseKey);
}
