/*
 * Bundles a SiteData with an included flag and forwards id lookups to the site.
 */
package com.garlania.service.business.generated;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.util.ITableDataSource;

import org.jetbrains.annotations.NotNull;

public class SiteInclusion implements IModelObject, ITableDataSource {
    /**
     * Declared non-null and final, so every getter call returns the site passed to the
     * constructor.
     */
    @NotNull private final SiteData site;

    private final boolean included;

    public SiteInclusion(@NotNull SiteData site, boolean included) {
        this.site = site;
        this.included = included;
    }

    @NotNull
    public SiteData getSite() {
        return site;
    }

    public boolean isIncluded() {
        return included;
    }

    @Override
    public Long getId() {
        return site.getId();
    }
}
