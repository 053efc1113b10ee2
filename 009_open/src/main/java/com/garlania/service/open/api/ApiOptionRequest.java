/*
 * Requests one option for the entity given by rcId. Bean Validation requires both fields to be
 * non-null, and the nested enum ties each option to a camelCase key string.
 */
package com.garlania.service.open.api;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * POJO class to represent option request
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ApiOptionRequest {

    /**
     * The checks apply only when a validator runs; the builder and constructors still accept null.
     */
    @NotNull
    private Long rcId;
    @NotNull
    private Type type;


    /**
     * Each constant holds its key string, fixed at construction and read through the Lombok getter
     * getValue.
     */
    public enum Type {
        FINANCES_UNIT("financesUnit"),
        DISTANCE_UNIT("distanceUnit"),
        TIME_UNIT("timeUnit"),
        PRODUCT_UNIT("productUnit"),
        TIME_TYPE_START("timeTypeStart"),
        TIME_TYPE_END("timeTypeEnd"),
        DEMAND_VARIATION_TYPE("demandVariationType"),
        SEARCH_TYPE("searchType"),
        PARALLEL_THREADS_NUMBER("parallelThreadsNumber"),
        USE_BIG_M("useBigM");

        @Getter
        private String value;

        Type(String value) {
            this.value = value;
        }
    }


}
