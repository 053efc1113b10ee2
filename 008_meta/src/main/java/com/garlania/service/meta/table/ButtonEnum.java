/*
 * Lists table toolbar buttons, each with its label message. Five constants share the same generate
 * label, so code tells them apart by constant, as ATableData.isAddable does.
 */
package com.garlania.service.meta.table;

import com.garlania.data.resource.Messages;

public enum ButtonEnum {

    MILK_RUN_GENERATE(Messages.ButtonLabel_Generate),
    EXPAND(Messages.ButtonLabel_Expand),
    TOGGLE_FULL(Messages.ButtonLabel_Full),
    ADD(Messages.ButtonLabel_Add),
    REMOVE(Messages.ButtonLabel_Remove),
    GENERATE_DEMAND(Messages.ButtonLabel_Generate),
    GENERATE_DCS(Messages.ButtonLabel_Generate),
    GENERATE_FACTORIES(Messages.ButtonLabel_Generate),
    GENERATE_CUSTOMERS(Messages.ButtonLabel_Generate);

    private final String i18nText;

    ButtonEnum(String i18nText) {
        this.i18nText = i18nText;
    }

    public String getI18nText() {
        return i18nText;
    }
}
