/*
 * Runs KPI metric value loads keyed by an operation id and turns committed asynchronous loads into
 * batched UI notifications. A second request for an operation that is already running either waits
 * for the first one or is dropped. submit claims the id in runningOperations, then calls execute
 * through the self proxy, either on the pool or on the caller's thread. Synchronous callers that
 * arrive later block on a latch until countDownLatch releases it. Async loads that change visible
 * metrics increment a per-NotificationKey counter after commit, and checkAndSendNotifications
 * drains those counters every second.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.repository.kpi.KPIMetricRepository;
import com.garlania.service.services.notifications.NotificationService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class KPIServiceValueEvaluator {

	@Autowired
	private KPIMetricRepository kpiMetricRepository;

	@Autowired
	@Lazy
	private KPIServiceValueEvaluator self;

	@Autowired
	private NotificationService notificationService;

	private final Integer threadPoolSize = 25;

	@Value("${alx.settings.kpi.async-load-ws-notify-metrics-count}")
	private Integer wsNotifyMetricsCount;

	@Value("${alx.settings.kpi.async-load-ws-notify-max-period-sec}")
	private Integer wsNotifyMetricsMaxPeriodSec;

	/**
	 * Holds the ids of operations currently loading; putIfAbsent in submit ensures that only one
	 * caller per id starts a load.
	 */
	private final Map<String, Boolean> runningOperations = new ConcurrentHashMap<>();

	/**
	 * Exists only for synchronous operations, from submit until countDownLatch removes it, so
	 * duplicate synchronous callers have something to await.
	 */
	private final ConcurrentHashMap<String, CountDownLatch> operationsLockMap = new ConcurrentHashMap<>();

	/**
	 * Detach-mode callers registered here get the real result passed to their consumer when the
	 * latch is released.
	 */
	private final ConcurrentHashMap<String, List<Consumer<MetricsUpdateResult>>> operationsCallbacksMap = new ConcurrentHashMap<>();

	private final ConcurrentHashMap<NotificationKey, AtomicInteger> callCounters = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<NotificationKey, Instant> lastCallTimes = new ConcurrentHashMap<>();

	private final ConcurrentHashMap<NotificationKey, ReentrantLock> locks = new ConcurrentHashMap<>();

	/**
	 * Entries live ten seconds; a load for an id found here is told so through the delegate's
	 * Boolean argument.
	 */
	private final Cache<String, String> recentlyFinishedOperations = CacheBuilder.newBuilder()
			.expireAfterWrite(10, TimeUnit.SECONDS).build();

	/**
	 * Idle threads end after 60 seconds and the queue has no bound, so submitted loads are never
	 * rejected.
	 */
	private final ExecutorService executorService = new ThreadPoolExecutor(
			0, threadPoolSize, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>()
	);

	public void submit(
			@NotNull Long projectId,
			@NotNull Long scenarioId,
			@NotNull Long rcId,
			@NotNull String operationId,
			@NotNull Function<Boolean, MetricsUpdateResult> metricsValuesCreateDelegateFunction,
			@NotNull Consumer<MetricsUpdateResult> metricRefreshConsumer,
			@Nullable Long visibleIterationId,
			@NotNull String requestedUsername,
			boolean async,
			boolean detachMode) {
		// A null return means this caller claimed the id and must run the load; otherwise another
		// load with that id is in progress.
		if (null == runningOperations.putIfAbsent(operationId, Boolean.TRUE)) {
			if (async) {
				executorService.submit(
						() -> {
							self.execute(
									projectId,
									scenarioId,
									rcId,
									operationId,
									metricsValuesCreateDelegateFunction,
									visibleIterationId,
									requestedUsername,
									true
							);
						}
				);
			} else {
				// The latch is created before execute runs, so execute can always remove and
				// release it at the end.
				operationsLockMap.put(operationId, new CountDownLatch(1));
				self.execute(
						projectId,
						scenarioId,
						rcId,
						operationId,
						metricsValuesCreateDelegateFunction,
						visibleIterationId,
						requestedUsername,
						false
				);
			}
		} else {
			// Duplicate asynchronous requests fall through here and are ignored entirely.
			if (!async) {
				CountDownLatch countDownLatch = operationsLockMap.get(operationId);
				if (null != countDownLatch) {
					try {
						// The callback is registered before awaiting so that it is in the list
						// when countDownLatch iterates it.
						if (detachMode) {
							operationsCallbacksMap.computeIfAbsent(operationId,
									k -> Collections.synchronizedList(new ArrayList<>())).add(metricRefreshConsumer);
						}
						countDownLatch.await();
						if (!detachMode) {
							// In non-detached mode the consumer is told to refresh with a null
							// result after the first load ends.
							metricRefreshConsumer.accept(null);
						}
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				} else {
					log.warn("Countdown latch is null for operation: " + operationId);
				}
			}
		}
	}

	@Transactional
	public void execute(
			@NotNull Long projectId,
			@NotNull Long scenarioId,
			@NotNull Long rcId,
			@NotNull String operationId,
			@NotNull Function<Boolean, MetricsUpdateResult> metricsValuesCreateDelegateFunction,
			@Nullable Long visibleIterationId,
			@NotNull String requestedUsername,
			boolean async) {
		MetricsUpdateResult metricsUpdateResult;
		// загружаем значения метрик и, если были изменения, после перехода транзакции в STATUS_COMMITTED
		// регистрируем уведомление для UI; ключ уведомления включает пользователя
		try {
			// The argument is true if the same operation id finished less than ten seconds ago.
			metricsUpdateResult = metricsValuesCreateDelegateFunction.apply(
					null != recentlyFinishedOperations.getIfPresent(operationId)
			);
		} catch (Exception e) {
			log.error("Exception while loading kpi values", e);
			if (!async) {
				// Waiters are released with a null result, so they do not block forever on a
				// failed load.
				countDownLatch(operationId, null);
			}
			finishOperation(operationId);
			return;
		}

		if (async) {
			if (metricsUpdateResult.isHasChanges()) {
				// A null visibleIterationId keeps every metric; otherwise only metrics of that
				// iteration count toward a notification.
				final List<KpiMetric> metrics = metricsUpdateResult.getMetrics()
						.stream()
						.filter(m ->
								Optional.ofNullable(visibleIterationId)
										.map(i -> Objects.equals(m.getIterationId(), i))
										.orElse(true)
						)
						.toList();
				if (metrics.size() > 0) {
					TransactionUtil.performAfterTransactionCompletion(
							(status) -> {
								// Status 0 is treated as committed, as the log message states;
								// other statuses only log, and the operation is still finished.
								if (0 == status) {
									// NotificationKey equality covers every field, so loads for
									// the same project, scenario, rc, user and set of destinations
									// share one counter.
									NotificationKey key = new NotificationKey(
											projectId,
											scenarioId,
											rcId,
											requestedUsername,
											metrics.stream()
													.flatMap(m -> m.getDestination().stream())
													.collect(Collectors.toSet())
									);
									// The same per-key lock as the scheduler is used, so an
									// increment cannot be lost between its read and its reset to
									// zero.
									locks.putIfAbsent(key, new ReentrantLock());
									ReentrantLock lock = locks.get(key);
									lock.lock();
									try {
										callCounters.putIfAbsent(key, new AtomicInteger(0));
										callCounters.get(key).incrementAndGet();
									} finally {
										lock.unlock();
									}
								} else {
									log.error("Transaction is not in STATUS_COMMITTED state. Status = " + status + ", operationId = " + operationId);
								}
								finishOperation(operationId);
							}
					);
				} else {
					finishOperation(operationId);
				}
				// Saving happens inside the still-open transaction, before the completion callback
				// runs.
				if (metricsUpdateResult.isShouldPersist()) {
					kpiMetricRepository.saveAll(metricsUpdateResult.getMetrics());
				}
			} else {
				finishOperation(operationId);
			}
		} else {
			if (metricsUpdateResult.isHasChanges()) {
				TransactionUtil.performAfterTransactionCompletion(
						(status) -> {
							// Waiters are released whatever the status, so a rolled-back load
							// still unblocks them.
							if (0 != status) {
								log.error("Transaction is not in STATUS_COMMITTED state. Status = " + status + ", operationId = " + operationId);
							}
							countDownLatch(operationId, metricsUpdateResult);
							finishOperation(operationId);
						}
				);
				if (metricsUpdateResult.isShouldPersist()) {
					kpiMetricRepository.saveAll(metricsUpdateResult.getMetrics());
				}
			} else {
				countDownLatch(operationId, metricsUpdateResult);
				finishOperation(operationId);
			}
		}
	}

	/**
	 * Clearing the running flag lets the next submit start a new load, and the cache entry marks
	 * the id as recently finished.
	 */
	private void finishOperation(@NotNull String operationId) {
		runningOperations.remove(operationId);
		recentlyFinishedOperations.put(operationId, operationId);
	}

	/**
	 * Example: with a count of 10 and a period of 5 s, three increments seen first at t are sent
	 * at the first run after t+5 s; ten increments are sent at the next tick.
	 */
	@Scheduled(fixedRate = 1000)
	public void checkAndSendNotifications() {
		final Instant now = Instant.now();
		callCounters.forEach(
				(key, counter) -> {
					locks.putIfAbsent(key, new ReentrantLock());
					ReentrantLock lock = locks.get(key);
					lock.lock();
					try {
						// The first time a key is seen, its window starts now rather than at the
						// time of its first increment.
						lastCallTimes.putIfAbsent(key, now);
						Instant lastCallTime = lastCallTimes.get(key);

						if (counter.get() >= wsNotifyMetricsCount || (now.isAfter(lastCallTime.plusSeconds(wsNotifyMetricsMaxPeriodSec)) && counter.get() > 0)) {
							notificationService.sendDashboardKPIMetricsNotificationMessage(
									key.getScenarioId(),
									key.getRcId(),
									key.getRequestedUsername()
							);
							// The percentage message is sent only when one of the grouped metrics
							// targets the dashboard.
							if (key.getDestinationTypes().contains(KpiMetricDestinationType.DASHBOARD)) {
								notificationService.sendDashboardKPIMetricsPercentageNotificationMessage(
										key.getProjectId(),
										key.getScenarioId(),
										key.getRcId(),
										key.getRequestedUsername()
								);
							}
							counter.set(0);
							lastCallTimes.put(key, now);
						}
					} finally {
						lock.unlock();
					}
				}
		);
	}

	private void countDownLatch(
			@NotNull String operationId,
			@Nullable MetricsUpdateResult metricsUpdateResult
	) {
		// Removing the latch makes release happen once per operation; a later call finds nothing
		// and only logs.
		CountDownLatch countDownLatch = operationsLockMap.remove(operationId);
		if (null != countDownLatch) {
			List<Consumer<MetricsUpdateResult>> callbacks = operationsCallbacksMap.get(operationId);
			if (null != callbacks) {
				// Iterating a synchronized list requires holding its monitor, which also blocks
				// callers from adding callbacks during delivery.
				synchronized (callbacks) {
					callbacks.forEach(
							(c) -> c.accept(metricsUpdateResult)
					);
				}
				operationsCallbacksMap.remove(operationId);
			}
			// Counting down after the callbacks run means waiting threads resume only after
			// detached consumers have received the result.
			countDownLatch.countDown();
		} else {
			log.warn("Countdown latch is null for operation: " + operationId);
		}
	}

	@Data
	@Builder
	public static class MetricsUpdateResult {
		private boolean hasChanges;
		private boolean shouldPersist;
		private List<KpiMetric> metrics;
	}

	@Data
	@Builder
	public static class NotificationKey {
		private Long projectId;
		private Long scenarioId;
		private Long rcId;
		private String requestedUsername;
		private Set<KpiMetricDestinationType> destinationTypes;
	}

}
