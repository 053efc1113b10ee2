/*
 * Presents one Order as a row of a generated table. Each getter marked with TableColumnInfo
 * supplies one column, numbered 1 to 5 by its order attribute, and reads its value straight from
 * the wrapped order. Missing destination or product values show as null, and the order's hash
 * serves as the internal row id. The status column can carry an attention icon, and the amount
 * column's header comes from a static naming method.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.TableColumnInfo;
import com.garlania.service.meta.table.TableInfo;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@TableInfo
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class OrderTableRow extends ALastMileOptimizationEntity {
    private Order order;

    /**
     * The order must not be null, since every getter dereferences it.
     */
    public OrderTableRow(Order order) {
        this.order = order;
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_Customer", editor = EditorEnum.TEXT_EDITOR, order = 1)
    public String getClientName() {
        return Optional.ofNullable(order.getFacilityData())
            .map(IPersistable::getName)
            .orElse(null);
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_Product", editor = EditorEnum.TEXT_EDITOR, order = 2)
    public String getProductName() {
        return Optional.ofNullable(order.getProduct())
            .map(AProduct::getName)
            .orElse(null);
    }

    /**
     * nameFunction names the static method getAmountColumnName below, with its full parameter
     * types, to build this column's header.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_Amount", nameFunction = "getAmountColumnName(com.garlania.data.experiment.lmo.LastMileOptimizationData rc, com.garlania.service.localization.LocalizedMessages localizedMessages)", editor = EditorEnum.DOUBLE_EDITOR, order = 3, showEmptyAsNA = true)
    public Double getQuantity() {
        // A missing quantity becomes 0.0, so this getter never returns null.
        return Optional.ofNullable(order.getQuantity())
                       .orElse(0.0);
    }

    @TableColumnInfo(name = "i18n-CustomTableHeaders_DateAndTime", editor = EditorEnum.DATE_TIME_EDITOR, order = 4)
    public LocalDateTime getDateTime() {
        return order.getDateTime();
    }

    /**
     * suffixIconSupplier refers to getSuffixIcon, which decides whether this cell gets an icon.
     */
    @TableColumnInfo(name = "i18n-CustomTableHeaders_Status", editor = EditorEnum.TEXT_EDITOR, order = 5, suffixIconSupplier = "getSuffixIcon")
    public String getStatusMessage() {
        return order.getStatusMessage();
    }

    @Override
    public Status getStatus() {
        return order.getStatus();
    }

    @Override
    @TableColumnInfo(type = TableColumnInfo.Type.INTERNAL_ID)
    public String getHash() {
        return order.getHash();
    }

    public ApiTableChartData.Icon getSuffixIcon() {
        // An icon appears only when the order has a message description, which becomes the
        // tooltip; otherwise the result is null.
        return Optional.ofNullable(order.getMessageDescription())
            .map(m -> ApiTableChartData.Icon.builder()
                .icon(ApiTableChartData.Icon.Type.ATTENTION)
                .color("#F08621")
               .tooltip(m)
               .build())
            .orElse(null);
    }

    public static String getAmountColumnName(LastMileOptimizationData rc, LocalizedMessages localizedMessages) {
        // Requires the statistics settings and their product unit to be present; for a unit named
        // kg the header becomes "i18n-CustomTableHeaders_Amount, kg".
        MeasurementUnit productUnit = rc.getStatisticsSettings().getProductUnit();
        return String.format("%s, %s",
            "i18n-CustomTableHeaders_Amount",
            productUnit.getName());
    }
}
