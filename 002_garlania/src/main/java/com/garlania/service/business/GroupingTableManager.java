/*
 * Keeps grouped table rows in a cache handled by GroupingTableManagerHelper, keyed by a table id
 * and an object class. Callers can fill it, page through it, change which groups are collapsed,
 * and drop entries. Every public method holds the same ReentrantLock around its helper calls, so
 * only one cache operation runs at a time across threads. Rows pass through CacheRowConverter as
 * JSON text, with LocalDateTime values written as ISO date-time strings. The constructor calls
 * clearAllCache before the manager is handed out.
 */
package com.garlania.service.business;

import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.business.cache.CacheConfiguration;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import jakarta.persistence.AttributeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GroupingTableManager extends AbstractManager {

    /**
     * The one lock around every helper call in this class.
     */
    private final ReentrantLock locker;
    private final CacheRowConverter converter = new CacheRowConverter();
    private final GroupingTableManagerHelper helper;

    public GroupingTableManager(CacheConfiguration cacheConfiguration,
                                @Value("${alx.statistics.storage.save-batch-size:1000}") int batchSize) {
        String cacheDir = cacheConfiguration.getCacheDir();
        helper = new GroupingTableManagerHelper(cacheDir, batchSize);
        locker = new ReentrantLock();

        // Must follow the lock's creation on the line above, because clearAllCache locks it; in
        // the other order the call would fail on a null lock.
        clearAllCache();
    }


    public void removeFromCache(Long key, Class<?> objectClass) {
        locker.lock();

        try {
            // Clears only when rows exist for this key and class; otherwise the call does nothing.
            if (helper.rowsExistsByTableId(key, objectClass)) {
                helper.clearCache(key, objectClass);
            }

        } finally {
            locker.unlock();
        }
    }

    public void collapse(Long key, Class<?> objectClass, String groupName, final String collapseType) {
        locker.lock();
        try {
            if (helper.rowsExistsByTableId(key, objectClass)) {

                // A null collapseType makes the String switch throw NullPointerException. Each
                // case passes groupName, even the all-groups variants.
                switch (collapseType) {
                    case "COLLAPSE_GROUP":
                        helper.collapseGroup(key, objectClass, groupName);
                        break;
                    case "EXPAND_GROUP":
                        helper.expandGroup(key, objectClass, groupName);
                        break;
                    case "COLLAPSE_ALL_GROUPS":
                        helper.collapseAllGroups(key, objectClass, groupName);
                        break;
                    case "EXPAND_ALL_GROUPS":
                        helper.expandAllGroups(key, objectClass, groupName);
                        break;
                    case "COLLAPSE_ALL_SUBGROUPS":
                        helper.collapseAllSubGroups(key, objectClass, groupName);
                        break;
                    case "EXPAND_ALL_SUBGROUPS":
                        helper.expandAllSubGroups(key, objectClass, groupName);
                        break;
                    default:
                        log.warn("Unknown collapsing type: {}", collapseType);
                }

                // Runs after every branch, including the default one for an unknown type.
                helper.updateStatistics(key, objectClass);
            }

        } finally {
            locker.unlock();
        }

    }

    public void addToCache(Long key, Class<?> objectClass, List<ApiTableChartData.Row> rows) {
        locker.lock();

        try {
            // All four steps run under one hold of the lock, so no other method sees the key
            // between cache preparation and the statistics update.
            helper.prepareCache(key, objectClass);
            helper.insertRows(key, objectClass, rows, converter);
            helper.prepareStatistics(key, objectClass);
            helper.updateStatistics(key, objectClass);

            // Requests a collection after the insert, while the lock is still held.
            System.gc();
        } finally {
            locker.unlock();
        }

    }

    public void clearCache(Long key, Class<?> objectClass) {
        locker.lock();

        try {
            helper.dropCache(key, objectClass);
        } finally {
            locker.unlock();
        }
    }

    /**
     * Drops each key under a single hold of the lock; an empty list does nothing.
     */
    public void clearCaches(List<Long> keys, Class<?> objectClass) {
        locker.lock();

        try {
            for (Long key: keys) {
                helper.dropCache(key, objectClass);
            }
        } finally {
            locker.unlock();
        }
    }

    public Pair<List<ApiTableChartData.Row>, Integer> getFromCache(Long key, Class<?> objectClass, int skip, int take) {
        locker.lock();
        try {
            // The count is looked up by key alone, without objectClass, and passed on as
            // totalRows; the returned Pair's Integer comes from the helper.
            var totalRows = helper.countCollapsedCachedRows(key);
            return helper.getSqliteRowsLimitOffset(key, objectClass, converter, skip, take, totalRows);
        } finally {
            locker.unlock();
        }
    }

    public boolean checkKey(Long key, Class<?> objectClass) {
        locker.lock();
        try {
            return helper.rowsExistsByTableId(key, objectClass);
        } finally {
            locker.unlock();
        }
    }

    public void clearAllCache() {
        locker.lock();
        try {
            helper.clearAllCache();
        } finally {
            locker.unlock();
        }
    }

    /**
     * Also implements the JPA AttributeConverter contract, mapping a Row to and from a String
     * column.
     */
    public static class CacheRowConverter implements AttributeConverter<ApiTableChartData.Row, String> {
        private final static DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_DATE_TIME;
        /**
         * Writes LocalDateTime values as ISO_DATE_TIME strings and reads them back with the same
         * formatter, so the two directions stay compatible.
         */
        private final Gson gson = new GsonBuilder()
                .registerTypeAdapter(
                        LocalDateTime.class,
                        (JsonDeserializer<LocalDateTime>) (json, type, jsonDeserializationContext) ->
                                LocalDateTime.parse(json.getAsJsonPrimitive().getAsString(), dateFormatter))
                .registerTypeAdapter(
                        LocalDateTime.class,
                        (JsonSerializer<LocalDateTime>) (src, typeOfSrc, context) ->
                                new JsonPrimitive(dateFormatter.format(src))).create();

        @Override
        public String convertToDatabaseColumn(ApiTableChartData.Row row) {
            return gson.toJson(row);
        }

        @Override
        public ApiTableChartData.Row convertToEntityAttribute(String value) {
            Type type = new TypeToken<ApiTableChartData.Row>() {}.getType();
            return gson.fromJson(value, type);
        }

        /**
         * Uses Java serialization; an object that is not Serializable makes writeObject throw
         * NotSerializableException, which is an IOException.
         */
        public byte[] serializeObject(Object obj) throws IOException {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
                return bos.toByteArray();
            }
        }

        /**
         * Reverses serializeObject; the caller must cast the returned Object to the expected type.
         */
        public Object deserializeObject(byte[] data) throws IOException, ClassNotFoundException {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                 ObjectInputStream ois = new ObjectInputStream(bis)) {
                return ois.readObject();
            }
        }
    }

}
