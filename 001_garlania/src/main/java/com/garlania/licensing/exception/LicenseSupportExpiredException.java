package com.garlania.licensing.exception;

import com.garlania.data.auth.LicenseKeyType;
import com.anylogic.internal.application.InvalidLicenseException;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The message is fixed whatever the dates are. keyType is the only field settable after
 * construction; the others come from the constructor.
 */
@Getter
public class LicenseSupportExpiredException extends InvalidLicenseException
{
    private Date supportEndDate;
    private Date buildDate;
    private String buildVersion;
    @Setter
    private LicenseKeyType keyType;

    public LicenseSupportExpiredException(Date supportEndDate, Date buildDate, String buildVersion)
    {
        this.supportEndDate = supportEndDate;
        this.buildDate = buildDate;
        this.buildVersion = buildVersion;
    }

    @Override
    public String getMessage()
    {
        return "Renew license maintenance to use the current anyLogistix version.";
    }
}
