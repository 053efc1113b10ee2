package com.garlania.licensing.exception;

import com.anylogic.internal.application.InvalidLicenseException;

import lombok.Getter;

/**
 * Carries a code alongside the message; Lombok generates getCode.
 */
@Getter
public class LicenseServerKeyException extends InvalidLicenseException
{
    private String code;

    public LicenseServerKeyException(String message, String code)
    {
        super(message);
        this.code = code;
    }
}
