/*
 * Adds text and colour to the parent params. Because callSuper is false, equals and hashCode
 * ignore the parent's fields; toBuilder gives a builder prefilled with text and colour.
 */
package com.garlania.service.api.banner.properties.params;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Text-specific property parameters: the text and its colour.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class ApiBannerPropertyTextParams extends ApiBannerPropertyParams {

    private String color;

    private String text;

}
