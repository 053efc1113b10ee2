package com.garlania.licensing;

import com.anylogic.internal.lm.license.IllegalPasswordException;
import com.anylogic.internal.lm.license.LicenseContentException;
import com.anylogic.internal.lm.license.LicenseExpiredException;
import com.anylogic.internal.lm.license.LicenseManager;
import com.anylogic.internal.lm.license.LicenseParam;
import com.xj.anylogic.lm.LicenseContent;

/**
 * License manager whose license content validation does nothing.
 */
public class SkipValidationLicenseManager extends LicenseManager
{
    public SkipValidationLicenseManager(LicenseParam param) throws NullPointerException, IllegalPasswordException
    {
        super(param);
    }

    /**
     * Empty body, so this method never throws for content or expiry. Callers receive the content
     * as it was decoded.
     */
    @Override
    protected synchronized void validate(LicenseContent content)
            throws LicenseContentException, LicenseExpiredException
    {  }
}
