package com.garlania.licensing.exception;

import com.anylogic.internal.application.InvalidLicenseException;

/**
 * Thrown for license problems tied to hardware information; it carries only a message.
 */
public class LicenseInvalidHardwareInformationException extends InvalidLicenseException
{

    public LicenseInvalidHardwareInformationException(String message)
    {
        super(message);
    }
}
