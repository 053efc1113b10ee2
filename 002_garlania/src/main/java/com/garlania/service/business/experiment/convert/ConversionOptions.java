/*
 * Immutable, builder-built options: two delete flags and two add-data settings, each pair covering
 * the named kinds.
 */
package com.garlania.service.business.experiment.convert;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class ConversionOptions {
    boolean deleteOldSrcOrLFC;
    boolean deleteOldInvOrLSC;
    DataConversionOptions addNewSrcOrLFC;
    DataConversionOptions addNewInvOrLSC;
}
