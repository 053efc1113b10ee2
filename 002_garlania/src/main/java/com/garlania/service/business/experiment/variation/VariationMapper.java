/*
 * Converts variation experiment domain objects into API view objects. Results become 1-based
 * iterations that keep only the requested statistics and are sorted by iteration. Each variation
 * becomes a view whose object type, varied object, parameter and variation type are given as
 * id/name pairs, and whose data body depends on the kind of variator. Parameter display names come
 * either from a custom type's parameter or from the Parameter annotation on the field, and type
 * names come from the table metadata for the persistable's scenario type and class.
 */
package com.garlania.service.business.experiment.variation;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.NumberRangeVariator;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.experiment.variation.ApiIterationResult;
import com.garlania.service.api.experiment.variation.ApiLinkListData;
import com.garlania.service.api.experiment.variation.ApiMultipleLinkListData;
import com.garlania.service.api.experiment.variation.ApiNumberRangeData;
import com.garlania.service.api.experiment.variation.ApiSourcingSplitData;
import com.garlania.service.api.experiment.variation.ApiVariation;
import com.garlania.service.api.experiment.variation.ApiVariationData;
import com.garlania.service.api.experiment.variation.ApiVariationResult;
import com.garlania.service.api.experiment.variation.ApiVariationType;
import com.garlania.service.api.experiment.variation.body.MultipleLinkBody;
import com.garlania.service.api.experiment.variation.body.NumberRangeBody;
import com.garlania.service.business.CustomTypeUtils;
import com.garlania.service.business.TableManager;
import com.garlania.service.meta.table.PersistableTableData;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class VariationMapper {

    /**
     * Shifts the stored zero-based index to a one-based iteration number, so index 0 becomes
     * iteration 1; statistics whose names are not in names are dropped.
     */
    public static List<ApiVariationResult> mapResult(List<VariationResult> result, List<String> names) {
        return result.stream().map(r ->
                ApiVariationResult.builder()
                        .iteration(r.getIndex() + 1)
                        .valueDescription(r.getDescription())
                        .iterationResults(r.getResults().stream()
                                .filter(item -> names.contains(item.getName()))
                                .map(values ->
                                        ApiIterationResult.builder()
                                                .statisticsName(values.name)
                                                .min(values.getMin())
                                                .max(values.getMax())
                                                .mean(values.getMean())
                                                .build())
                                .collect(Collectors.toList()))
                        .build())
                .sorted(Comparator.comparingInt(ApiVariationResult::getIteration))
                .collect(Collectors.toList());
    }

    public static String mapParameterName(IPersistable persistable, String propertyName) {
        String parameterName;
        // The custom-type route is taken only for multi-customized objects whose property is not a
        // real Java field; all other properties must carry a Parameter annotation on their field.
        if (persistable instanceof IGenericMultiCustomizedObject && !ReflectionUtil.hasField(propertyName, persistable.getClass())) {
            IGenericMultiCustomizedObject cto = (IGenericMultiCustomizedObject) persistable;
            CustomType<?> customType = cto.getCustomType(propertyName);
            Parameter parameter = CustomTypeUtils.getParameter(customType.getClsName(), propertyName);
            if (parameter != null) {
                parameterName = parameter.name();
            } else {
                // A custom property without a matching parameter gets an empty display name.
                parameterName = "";
            }
        } else {
            Parameter parameter = ReflectionUtil.getAnnotationOnField(propertyName, persistable.getClass(), Parameter.class);
            parameterName = parameter.name();
        }
        return parameterName;
    }

    public static String mapTypeId(IPersistable persistable) {
        // Both the id and the display name come from the same table data, looked up by the
        // object's scenario type and its class.
        PersistableTableData<?> tableData = TableManager.getTableData(
                persistable.getScenario().getType(),
                persistable.getClass());
        return tableData.getId();
    }

    public static String mapTypeName(IPersistable persistable) {
        PersistableTableData<?> tableData = TableManager.getTableData(
                persistable.getScenario().getType(),
                persistable.getClass());
        return tableData.getTableDisplayName();
    }

    public static List<ApiVariation> mapToView(List<Variation<?>> variations) {
        // Sorted by variation id so the view order does not depend on the list order.
        return variations.stream()
                .sorted(Comparator.comparing(Variation::getId))
                .map(VariationMapper::mapToView)
                .collect(Collectors.toList());
    }

    public static ApiVariation mapToView(Variation<?> variation) {
        if (variation == null) {
            return null;
        }
        IAccessor<?> accessor = variation.getAccessor();
        IVariator<?> variator = variation.getVariator();

        IPersistable object = (IPersistable) accessor.getObject();
        ApiVariationType type;
        // The variator's class decides the type, and any variator that is not one of the three
        // checked classes is reported as a sourcing split.
        if (variator instanceof NumberRangeVariator) {
            type = ApiVariationType.NUMBER_RANGE;
        } else if (variator instanceof LinkListVariator) {
            type = ApiVariationType.LINK_LIST;
        } else if (variator instanceof MultipleLinkListVariator) {
            type = ApiVariationType.MULTIPLE_LINK_LIST;
        } else {
            type = ApiVariationType.SOURCING_SPLIT;
        }
        return ApiVariation.builder()
                .id(variation.getId())
                .objectType(new ApiIdNameObject(mapTypeId(object), mapTypeName(object)))
                .variationType(new ApiIdNameObject(type.name(), type.getDisplayName()))
                .object(new ApiIdNameObject(String.valueOf(object.getId()), object.toString()))
                .parameter(new ApiIdNameObject(accessor.getFieldName(), mapParameterName(object, accessor.getFieldName())))
                .data(mapVariatorToView(variator, type))
                .build();
    }

    private static ApiVariationData<?> mapVariatorToView(IVariator<?> variator, ApiVariationType type) {
        switch (type) {
            case NUMBER_RANGE:
                return mapVariatorToView((NumberRangeVariator) variator);
            case LINK_LIST:
                // Link-list and sourcing-split views carry no body.
                return new ApiLinkListData(null);
            case MULTIPLE_LINK_LIST:
                return mapVariatorToView((MultipleLinkListVariator) variator);
            case SOURCING_SPLIT:
                return new ApiSourcingSplitData(null);
            // Returns null for any type other than the four handled here.
            default:
                return null;
        }
    }

    private static ApiVariationData<NumberRangeBody> mapVariatorToView(NumberRangeVariator variator) {
        // Copies the range bounds and step unchanged.
        return new ApiNumberRangeData(new NumberRangeBody(variator.getMin(), variator.getMax(), variator.getStep()));
    }

    private static ApiVariationData<MultipleLinkBody> mapVariatorToView(MultipleLinkListVariator variator) {
        // Only the minimum and maximum number of values are exposed; the chosen links are not
        // included.
        MultipleLinkBody body = MultipleLinkBody.builder()
                .minNumberValues(variator.getMinValues())
                .maxNumberValues(variator.getMaxValues())
                .build();
        return new ApiMultipleLinkListData(body);
    }
}
