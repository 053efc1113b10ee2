/*
 * Static helpers that turn statistics configurations, filters, value types and named objects into
 * API transfer objects. mapFilter turns each filter value into an id/name pair, and looks up
 * display names through the custom-type manager only for object-type filters. The two
 * configuration mappers copy the same fields. The run variant also appends the run's extra
 * statistics keys and, as a side effect, registers the ones that are StatisticsKeys on the passed
 * configuration before its details are copied. The remaining methods build id/name pairs or
 * value-type descriptors directly.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.IPersistable;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.statistics.ApiFilter;
import com.garlania.service.api.statistics.ApiStatisticsConfiguration;
import com.garlania.service.api.statistics.ApiStatisticsType;
import com.garlania.service.business.CustomTypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigureStatisticsMapper {

    public static ApiFilter mapFilter(Filter filter, StatisticsConfiguration configuration, CustomTypeManager customTypeManager) {
        ApiFilter apiFilter = new ApiFilter();
        apiFilter.id = filter.getId();
        apiFilter.key = filter.getKey();

        apiFilter.itemsIdList = new ArrayList<ApiIdNameObject>();

        // Names are looked up only when a manager is supplied and the filter key is the
        // object-type key; otherwise every value keeps its raw string as its name, so callers may
        // pass null for customTypeManager to skip lookups.
        boolean objectTypeCase = null != customTypeManager && filter.getKey().equals(StatisticsKeys.OBJECT_TYPE);
        for (String objectName : filter.getValues()) {
            ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
            apiIdNameObject.id = objectName;

            if (objectTypeCase) {
                Class<?> cls = customTypeManager.getClassBySimpleName(objectName);
                // In case of non-custom types we do not do anything
                if (null != cls) {
                    apiIdNameObject.name = CustomTypeManager.getName(cls);
                }
            }

            // Falls back to the raw value when no class was found or the lookup gave a null or
            // empty name, leaving id and name equal.
            if (StringUtils.isEmpty(apiIdNameObject.name)) {
                apiIdNameObject.name = objectName;
            }

            apiFilter.itemsIdList.add(apiIdNameObject);
        }
        apiFilter.configurationId = configuration.getId();
        return apiFilter;
    }

    public static ApiStatisticsConfiguration mapStatisticsRunConfiguration(StatisticsConfiguration configuration, IExperimentRun<?> runConfiguration) {
        ApiStatisticsConfiguration config = new ApiStatisticsConfiguration();
        config.id = configuration.getId();
        IStatistics statistics = configuration.getStatistics();
        config.i18nName = statistics.getName();
        config.typeId = statistics.getValueType();
        config.isEnabled = configuration.isCollect();
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size view, and the
        // run's keys are appended to this list just below.
        config.detailKeyList = new ArrayList<>(Arrays.asList(statistics.getStatisticsKeys()));

        List<StatisticsKey> detailKeys = runConfiguration.getStatisticsContainer().getAddKeys();
        config.detailKeyList.addAll(detailKeys);
        // Only keys that are StatisticsKeys are passed to addDetailKeys; other StatisticsKey
        // implementations reach the API key list only. This changes the caller's configuration,
        // and it runs before getDetails is copied, so whatever it changes shows up in
        // collectingDetails.
        for (StatisticsKey detailKey : detailKeys) {
            if (detailKey instanceof StatisticsKeys) {
                configuration.addDetailKeys((StatisticsKeys) detailKey);
            }
        }

        config.collectingDetails = new ArrayList<>(configuration.getDetails());
        return config;
    }

    public static ApiStatisticsConfiguration mapStatisticsConfiguration(StatisticsConfiguration statisticsConfiguration) {
        ApiStatisticsConfiguration config = new ApiStatisticsConfiguration();
        config.id = statisticsConfiguration.getId();
        IStatistics statistics = statisticsConfiguration.getStatistics();
        config.i18nName = statistics.getName();
        config.typeId = statistics.getValueType();
        config.isEnabled = statisticsConfiguration.isCollect();
        // Nothing is appended here, so the fixed-size Arrays.asList view is stored directly and
        // the list cannot grow afterwards.
        config.detailKeyList = Arrays.asList(statistics.getStatisticsKeys());
        config.collectingDetails = new ArrayList<>(statisticsConfiguration.getDetails());
        return config;
    }

    public static ApiStatisticsType mapValueType(ValueType type) {
        // A null type yields an empty ApiStatisticsType from the no-arg constructor rather than
        // null; otherwise both the constant's name and its toString text are passed, and these
        // differ only if the enum overrides toString.
        return type != null ? new ApiStatisticsType(type.name(), type.toString()) : new ApiStatisticsType();
    }

    public static ApiStatisticsType mapValueType(ValueType type, IStatistics.Destination destination) {
        // Same null handling; the destination is forwarded only when the type is non-null.
        return type != null ? new ApiStatisticsType(type.name(), type.toString(), destination) : new ApiStatisticsType();
    }

    public static ApiIdNameObject mapPersistableToApiIdNameObject(IPersistable persistable) {
        // The persistable's name serves as both id and name.
        return new ApiIdNameObject(persistable.getName(), persistable.getName());
    }

    public static ApiIdNameObject mapStringToApiIdNameObject(String str) {
        return new ApiIdNameObject(str, str);
    }

    public static ApiIdNameObject mapClassToApiIdNameObject(Class<?> cls) {
        // The id is the simple class name, the same form mapFilter resolves through
        // getClassBySimpleName; the display name comes from CustomTypeManager.getName.
        return new ApiIdNameObject(cls.getSimpleName(), CustomTypeManager.getName(cls));
    }
}
