/*
 * Stores, loads and deletes the statistic values held by a container through a repository, with a
 * small cache of loaded rows in front of reads. Saving converts each value into a ValueItem and
 * writes the items in batches. Loading takes cached ValueItems and rebuilds the matching value
 * objects using the container's settings. Both saving and deleting drop every cached entry for
 * that container, so later loads see the new data. A shared lock guards cache reads and
 * invalidation, and an initialization progress event is published once the bean is constructed.
 */
package com.garlania.service.business;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.data.statistics.DetailedStatisticsValue;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.SingleStatisticsValue;
import com.garlania.data.statistics.StatisticsValue;
import com.garlania.data.util.Pair;
import com.garlania.data.util.Timer;
import com.garlania.service.repository.statistics.StatisticsRepository;
import com.garlania.service.repository.statistics.ValueItem;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class ContainerStatisticsManager implements IAlxInitializationProgressEventPublisher {
    /**
     * The largest number of items sent to the repository in one save call; it defaults to 1000.
     */
    public final int batchSize;
    private final StatisticsRepository statisticsRepository;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Each key pairs a container id with a statistic name, or with null to cover all statistics of
     * that container.
     */
    private final LoadingCache<Pair<Long, String>, List<ValueItem>> itemCache;
    /**
     * A non-fair lock that serialises cache lookups against invalidation.
     */
    private final ReentrantLock lock = new ReentrantLock(false);

    private static final Logger LOGGER = LoggerFactory.getLogger(ContainerStatisticsManager.class);

    public ContainerStatisticsManager(@Value("${statistics.storage.save-batch-size:1000}") int batchSize,
                                      @Value("${statistics.storage.cache.capacity:10}") int cacheCapacity,
                                      StatisticsRepository statisticsRepository,
                                      ApplicationEventPublisher eventPublisher) {
        this.statisticsRepository = statisticsRepository;
        this.batchSize = batchSize;
        this.eventPublisher = eventPublisher;

        // Holds at most cacheCapacity lists (default 10); soft values let the garbage collector
        // reclaim lists under memory pressure, and these are reloaded on demand.
        this.itemCache = CacheBuilder.newBuilder()
                .maximumSize(cacheCapacity)
                .softValues()
                .build(new CacheLoader<Pair<Long, String>, List<ValueItem>>() {
                    @Override
                    public @NotNull List<ValueItem> load(@NotNull Pair<Long, String> id) throws Exception {
                        // A null name loads every row for the container; otherwise only the rows
                        // for that statistic are loaded.
                        if (id.getSecond() == null) {
                            return statisticsRepository.findAllByContainerId(id.getFirst());
                        }
                        return statisticsRepository.findAllByContainerIdAndStatName(id.getFirst(), id.getSecond());
                    }
                });
    }

    public void saveItemsFor(IContainer container) {
        long containerId = container.getId();
        // Copies the items first so that iteration works on a fixed snapshot of the container's
        // list.
        final List<IStatisticValue> items = List.copyOf(container.getItems());
        LOGGER.debug("[STAT SIZE] Try to save {} items", items.size());

        ArrayList<ValueItem> buffer = new ArrayList<>(batchSize);

        for (IStatisticValue item : items) {
            buffer.add(valueOf(item));
            // With batchSize 1000 and 2500 items, saves go out as 1000 and then 1000, and the
            // remaining 500 are saved below.
            if (buffer.size() >= batchSize) {
                statisticsRepository.save(containerId, buffer);
                buffer.clear();
            }
        }

        if (!buffer.isEmpty()) {
            statisticsRepository.save(containerId, buffer);
        }
        // Invalidated after writing so the next load reads fresh rows instead of a stale list.
        invalidateCacheFor(containerId);
    }

    public void loadItemsInto(IContainer container, List<String> requiredStatistics) {
        Timer.time("Load stat container " + container.getId(), () -> {
            List<ValueItem> allByContainerId = getValueItems(container.getId(), requiredStatistics);
            final Settings settings = container.getSettings();
            final List<IStatisticValue> statisticsValues = allByContainerId.stream()
                    .<IStatisticValue>map(vi -> {
                        final IStatistics statistic = settings.getStatistic(vi.getStat());
                        // The stored type decides which value class is rebuilt; the statistic
                        // definition is looked up by name in the container's settings.
                        return switch (vi.getType()) {
                            case DETAILED -> new DetailedStatisticsValue(statistic, vi.getKeyValues(), vi.getDetailedValues());
                            case SIMPLE -> new StatisticsValue(statistic, vi.getKeyValues(), vi.getValues());
                            case SINGLE -> new SingleStatisticsValue(statistic, vi.getKeyValues(), vi.getValue());
                            default ->
                                    throw new IllegalArgumentException("Could not map type: " + vi.getType());
                        };

                    }).collect(Collectors.toList());
            container.setItems(statisticsValues);
        });
    }

    public void deleteItemsFor(IContainer container ) {
        statisticsRepository.deleteByContainerId(container.getId());
        invalidateCacheFor(container.getId());
    }

    private void invalidateCacheFor(long containerId) {
        lock.lock();
        try {
            // Removes the entries for every statistic name of this container, including the
            // whole-container entry keyed with null.
            itemCache.asMap().keySet().removeIf(key -> Long.valueOf(containerId).equals(key.getFirst()));
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    private static ValueItem valueOf(IStatisticValue item) {
        // Detailed and single values are checked before the plain StatisticsValue case; any other
        // type yields null.
        if (item instanceof DetailedStatisticsValue) {
            return ValueItem.detailed(
                    item.getStatistics().getName(),
                    item.getKeyValues(),
                    new ArrayList<>(item.getDetailedValues())
            );
        }
        if (item instanceof SingleStatisticsValue) {
            return ValueItem.single(
                    item.getStatistics().getName(),
                    item.getKeyValues(),
                    item.getLastValue()
            );
        }

        if (item instanceof StatisticsValue) {
            return ValueItem.simple(
                    item.getStatistics().getName(),
                    item.getKeyValues(),
                    ((StatisticsValue) item).getValues()
            );
        }

        //unknown item type
        return null;
    }

    private List<ValueItem> getValueItems(Long containerId, List<String> requiredStatistics) {
        lock.lock();
        try {
            List<ValueItem> result;
            // When names are given, one cache entry is fetched per name and the lists are
            // concatenated in the order of the names, so an empty list gives an empty result; a
            // null list uses the single whole-container entry.
            if (requiredStatistics != null) {
                result = requiredStatistics.stream()
                        .flatMap(statName -> itemCache.getUnchecked(new Pair<>(containerId, statName)).stream())
                        .collect(Collectors.toList());
            } else {
                result = itemCache.getUnchecked(new Pair<>(containerId, null));
            }
            return result;
        } finally {
            lock.unlock();
        }
    }


    @PostConstruct
    public void publishInit() {
        // Runs after construction to report this step of application start-up.
        publishInit(eventPublisher, this, "Initializing statistics");
    }
}
