/*
 * Builder-made parameters that hold one public mutable flag, isRefreshDetailsAndData.
 */
package com.garlania.service.business.command.custom_params;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class TableCustomParams extends CustomParams{
    public boolean isRefreshDetailsAndData;
}
