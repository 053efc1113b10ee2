/*
 * Checks whether a fixed set of external endpoints and an optional team license server can be
 * reached, and caches the result as a list of ApiServiceAvailability entries. The constructor
 * picks the services from the business configuration flags and sizes one daemon thread pool for
 * them. A scheduled run and on-demand callers both go through getServiceAvailability, where a flag
 * and a latch let only one check run at a time while other callers wait for its result. Each
 * service check runs on the shared pool, and a service with several URLs submits nested URL checks
 * to that same pool. After each run the new list is compared with the previous one to decide which
 * notifications to send.
 */
package com.garlania.service.services;

import com.garlania.OSUtils;
import com.garlania.data.auth.LicenseKeyType;
import com.garlania.data.resource.Messages;
import com.garlania.licensing.LHelper;
import com.garlania.service.api.availability.ApiServiceAvailability;
import com.garlania.service.api.settings.ApiApplicationSettings;
import com.garlania.service.business.ApplicationSettingsManager;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ExternalServicesAvailabilityService {

    /**
     * Used both as the HTTP request timeout and as the orTimeout bound on the async send, so a
     * probe waits about this many seconds at most.
     */
    private static final int CONNECT_TIMEOUT_SEC = 10;
    /**
     * These three headers go on every HTTP probe, with the build number, edition and OS values
     * that the constructor resolves once.
     */
    private static final String BUILD_NUMBER_HEADER = "X-ALX-Build-Number";
    private static final String EDITION_HEADER = "X-ALX-Edition";
    private static final String OS_HEADER = "X-ALX-OS";

    /**
     * Shared by the top-level service checks and the nested per-URL checks. Its fixed size comes
     * from the constructor, so the nested tasks can still get threads while their parent task
     * holds one.
     */
    private final ExecutorService executorService;

    /**
     * Non-static so it can use the outer client, timeout, header values and executor. The service
     * counts as available only when every one of its URLs answers with a 2xx or 3xx status.
     */
    private class ExternalService implements IExternalService {

        @Getter
        private String name;

        @Getter
        private List<String> urls;

        public ExternalService(String name, List<String> urls) {
            this.name = name;
            this.urls = urls;
        }

        @Override
        public boolean isAvailable(boolean logError) {
            // A single URL is checked on the calling thread and skips the pool.
            if (1 == urls.size()) {
                return checkUrl(urls.getFirst(), logError);
            }

            try {
                List<Callable<Boolean>> tasks = urls.stream()
                        .map(url -> (Callable<Boolean>) (() -> checkUrl(url, logError)))
                        .toList();

                // invokeAll blocks until every URL check finishes. The loop then returns false on
                // the first failed URL. An exception from invokeAll or get is also reported as
                // unavailable.
                List<Future<Boolean>> futures = executorService.invokeAll(tasks);

                for (var future : futures) {
                    if (!future.get()) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                if (logError) {
                    log.error("Got exception while checking availability of service {}", name, e);
                }
                return false;
            }
        }

        /**
         * Sends a GET and discards the body. A status from 200 to 399 counts as reachable, so 302
         * passes and 404 fails. Any exception, such as a malformed URI or a timeout, gives false
         * instead of being thrown.
         */
        private boolean checkUrl(String url, boolean logError) {
            try {
                var request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(timeout)
                        .header(BUILD_NUMBER_HEADER, buildNumber)
                        .header(EDITION_HEADER, edition)
                        .header(OS_HEADER, operatingSystem)
                        .GET().build();

                // When orTimeout fires, join throws a CompletionException, and the catch below
                // turns it into false.
                var response = client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                        .orTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS).join();

                int code = response.statusCode();
                boolean isAvailable = (code >= 200) && (code < 400);

                // A bad status is logged at info level. Exceptions are logged at error level.
                if (!isAvailable && logError) {
                    log.info("Got {} response code when checking availability of {}", code, url);
                }
                return isAvailable;
            } catch (Exception e) {
                if (logError) {
                    log.error("Got exception '{}' when checking availability of {}",
                            e.getClass().getName(), url, e);
                }
                return false;
            }
        }
    }

    /**
     * The supplier is called again in isIncluded, getUrls and isAvailable, so each check sees the
     * current license settings without rebuilding the service list. A null supplier result means
     * the service is left out.
     */
    private static class LSExternalService implements IExternalService {

        @Getter
        private String name;

        private Supplier<ServerAndPort> getServerAndPortSupplier;

        public LSExternalService(String name, Supplier<ServerAndPort> getServerAndPortSupplier) {
            this.name = name;
            this.getServerAndPortSupplier = getServerAndPortSupplier;
        }

        @Override
        public boolean isIncluded() {
            var settings = getServerAndPortSupplier.get();
            if (null == settings) {
                return false;
            }
            var server = settings.server;
            var port = settings.port;

            return isServerAddressNotBlank(server, port);
        }

        private boolean isServerAddressNotBlank(@Nullable String server, @Nullable Integer port) {
            return StringUtils.isNotBlank(server) && Objects.nonNull(port);
        }

        @Override
        public List<String> getUrls() {
            var settings = getServerAndPortSupplier.get();
            if (null == settings) {
                return List.of();
            }

            var server = settings.server;
            var port = settings.port;

            return isServerAddressNotBlank(server, port) ?
                    List.of("https://%s:%d".formatted(server, port)) : List.of();
        }

        @Override
        public boolean isAvailable(boolean logError) {
            var settings = getServerAndPortSupplier.get();
            if (null == settings) {
                return false;
            }

            var server = settings.server;
            var port = settings.port;

            // Reachability is checked by LHelper with the raw server and port. No HTTP request is
            // sent for this service.
            return isServerAddressNotBlank(server, port) && LHelper.isAvailable(server, port);
        }
    }

    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Volatile so that readers outside the lock see the latest finished list. It stays null until
     * the first check completes.
     */
    private volatile List<ApiServiceAvailability> cachedAvailability;

    /**
     * Created and read only inside synchronized(this), together with the isCalculating switch. A
     * new latch is made for each computation and counted down in its finally block.
     */
    private CountDownLatch latch;

    private final AtomicBoolean isCalculating = new AtomicBoolean(false);
    private final Duration timeout = Duration.ofSeconds(CONNECT_TIMEOUT_SEC);

    private final UserSettingsService userSettingsService;
    private final NotificationService notificationService;
    private final PlatformConfiguration platformConfiguration;

    private final String buildNumber;
    private final String edition;
    private final String operatingSystem;

    /**
     * Built once in the constructor. Only the license server entry can change whether it is
     * included between checks.
     */
    private List<IExternalService> services;

    /**
     * isIncluded defaults to true. Only the license server service overrides it.
     */
    private interface IExternalService {

        String getName();

        List<String> getUrls();

        boolean isAvailable(boolean logError);

        default boolean isIncluded() {
            return true;
        }
    }

    private record ServerAndPort(String server, int port) {
    }

    /**
     * Tiles, Routes, Geosearch and Documentation feedback are always listed. Feature request is
     * dropped for PLE or sandbox, Support for PLE, and New release for feature preview or sandbox.
     * The license server is added only when none of the three flags is set.
     */
    public ExternalServicesAvailabilityService(
            @Value("${clients.alxtiles.url}") String alxTilesUrl,
            @Value("${clients.alxroutes.url}") String alxRoutesUrl,
            @Value("${clients.alxgeosearch.url}") String alxGeosearchUrl,
            @Value("${alx.feature-request-url}") String alxFeatureRequestUrl,
            @Value("${alx.get-support-url}") String alxGetSupportUrl,
            @Value("${alx.update-descriptor-url}") String alxUpdateDescriptorUrl,
            @Value("${alx.new-release-url}") String alxNewReleaseUrl,
            @Value("${alx.documentation-feedback-url}") String alxDocumentationFeedbackUrl,
            BuildProperties buildProperties,
            UserSettingsService userSettingsService,
            NotificationService notificationService,
            ApplicationSettingsManager applicationSettingsManager,
            PlatformConfiguration platformConfiguration,
            BusinessConfiguration businessConfiguration,
            UserManager userManager) {

        this.userSettingsService = userSettingsService;
        this.notificationService = notificationService;
        this.platformConfiguration = platformConfiguration;

        buildNumber = buildProperties.getVersion();
        edition = businessConfiguration.getType().getText();
        operatingSystem = switch (OSUtils.getOS()) {
            case LINUX -> "Linux";
            case WINDOWS -> "Windows";
            case MACOSX -> "Mac";
            // An unknown OS leaves the OS header value null.
            case UNKNOWN -> null;
        };

        boolean isFeaturePreview = businessConfiguration.isFeaturePreview();
        boolean isSandbox = businessConfiguration.isSandbox();
        boolean isPLE = businessConfiguration.isPLE();

        ArrayList<IExternalService> services = new ArrayList<>(List.of(
                new ExternalService(Messages.ExternalServices_Tiles, List.of(alxTilesUrl)),
                new ExternalService(Messages.ExternalServices_Routes, List.of(alxRoutesUrl)),
                new ExternalService(Messages.ExternalServices_Geosearch, List.of(alxGeosearchUrl))
        ));

        if (!isPLE && !isSandbox) {
            services.add(new ExternalService(Messages.ExternalServices_FeatureRequest, List.of(alxFeatureRequestUrl)));
        }
        if (!isPLE) {
            services.add(new ExternalService(Messages.ExternalServices_Support, List.of(alxGetSupportUrl)));
        }
        if (!isFeaturePreview && !isSandbox) {
            // New release has two URLs, and both must be reachable for it to count as available.
            services.add(new ExternalService(Messages.ExternalServices_NewRelease,
                    List.of(alxUpdateDescriptorUrl, alxNewReleaseUrl)));
        }

        services.add(new ExternalService(Messages.ExternalServices_DocumentationFeedback,
                List.of(alxDocumentationFeedbackUrl)));

        if (!isPLE && !isFeaturePreview && !isSandbox) {
            // On a server platform the address comes from the application license settings and
            // needs server and port both present. Otherwise it comes from the "desktop" user's
            // license, and only when that license is a SERVER key. Any other case returns null and
            // leaves the service out.
            services.add(new LSExternalService(Messages.ExternalServices_TeamLicenseServer, () -> {
                if (platformConfiguration.isServer()) {
                    var licenseSettings = applicationSettingsManager.get(ApiApplicationSettings.class)
                            .getLicense();

                    if (null == licenseSettings || null == licenseSettings.getServer() ||
                            null == licenseSettings.getPort()) {
                        return null;
                    }
                    return new ServerAndPort(licenseSettings.getServer(), licenseSettings.getPort());
                }

                var license = userManager.findUserLicense("desktop");
                if (null != license && LicenseKeyType.SERVER == license.getType()) {
                    return new ServerAndPort(license.getServerAddress(), license.getServerPort());
                }
                return null;
            }));
        }
        this.services = services;
        // A service with several URLs checks them in parallel on the same pool, so it needs one extra thread per URL
        int poolSize = services.stream().mapToInt(service -> {
            // A license server entry with zero or one URL still adds 1. With all eight services,
            // seven add 1 each and New release adds 3, giving 10 threads.
            int urlsCount = service.getUrls().size();
            return urlsCount > 1 ? urlsCount + 1 : 1;
        }).sum();
        // Threads are daemon threads so they do not keep the JVM alive. Each is named after its
        // thread id.
        this.executorService = Executors.newFixedThreadPool(poolSize, r -> {
            Thread t = new Thread(r);
            t.setName("external-service-check-" + t.getId());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs at the configured fixed rate, starting at once. Scheduled runs send change
     * notifications but do not log probe errors.
     */
    @Scheduled(fixedRateString = "${alx.service-availability.check-period-sec}", timeUnit = TimeUnit.SECONDS,
            initialDelay = 0)
    public void scheduleServiceAvailabilityCheck() {
        getServiceAvailability(true, false);
    }

    /**
     * With isCached and an existing cache, no probing is done. Otherwise a fresh check runs with
     * error logging and without change notifications.
     */
    public List<ApiServiceAvailability> getServicesAvailability(boolean isCached) {
        // The volatile field is read once into a local, so the null check and the return use the
        // same list.
        var value = cachedAvailability;
        if (isCached && null != value) {
            return value;
        }

        return getServiceAvailability(false, true);
    }

    /**
     * close and open only store the per-user flag that controls whether the availability panel is
     * shown.
     */
    public void close(String requestedUsername) {
        userSettingsService.updateShowExternalServicesAvailabilityPanel(requestedUsername, false);
    }

    public void open(String requestedUsername) {
        userSettingsService.updateShowExternalServicesAvailabilityPanel(requestedUsername, true);
    }

    /**
     * A change means one list is null while the other is not, an entry's status differs or its
     * name is missing from the current list, or a new name appears. For example, Tiles going from
     * ESTABLISHED to FAILED is a change. A license server status change on a server platform also
     * notifies the server admin, whether or not the general notification flag is set.
     */
    private void notifyIfChanged(@Nullable List<ApiServiceAvailability> previousAvailability,
                                 @Nullable List<ApiServiceAvailability> currentAvailability,
                                 boolean shouldSendExternalServicesAvailabilityNotification) {
        if (null == previousAvailability && null == currentAvailability) {
            return;
        }

        boolean availabilityChanged = false;
        boolean shouldNotifyServerAdminAboutLSAvailabilityChange = false;

        if (null == previousAvailability || null == currentAvailability) {
            availabilityChanged = true;
        } else {
            // This map is keyed by display name, so each entry is matched by name rather than by
            // list position.
            Map<String, ApiServiceAvailability.ConnectionStatus> currentByName = currentAvailability.stream()
                    .collect(Collectors.toMap(ApiServiceAvailability::getName,
                            ApiServiceAvailability::getConnectionStatus));

            for (ApiServiceAvailability prev : previousAvailability) {
                var currStatus = currentByName.get(prev.getName());
                if (null == currStatus || prev.getConnectionStatus() != currStatus) {
                    availabilityChanged = true;
                    if (platformConfiguration.isServer()) {
                        if (StringUtils.equals(prev.getName(), Messages.ExternalServices_TeamLicenseServer)) {
                            shouldNotifyServerAdminAboutLSAvailabilityChange = true;
                        }
                    }
                }
            }

            // The name scan runs only if no existing entry changed. It catches entries present
            // only in the current list, such as a license server that has just become included.
            if (!availabilityChanged) {
                Set<String> previousNames = previousAvailability.stream()
                        .map(ApiServiceAvailability::getName)
                        .collect(Collectors.toSet());
                availabilityChanged = currentAvailability.stream()
                        .anyMatch(curr -> !previousNames.contains(curr.getName()));
            }
        }

        if (availabilityChanged && shouldSendExternalServicesAvailabilityNotification) {
            notificationService.sendExternalServicesAvailabilityNotificationMessage();
        }

        if (shouldNotifyServerAdminAboutLSAvailabilityChange) {
            notificationService.sendLicenseNotificationMessageToServerAdmin();
        }
    }

    /**
     * At most one computation runs at a time. A caller that loses the compareAndSet waits on that
     * run's latch and returns the cache that run leaves.
     */
    private List<ApiServiceAvailability> getServiceAvailability(boolean shouldSendExternalServicesAvailabilityNotification, boolean logError) {
        // Another check is already running: wait for it and reuse its result
        CountDownLatch runningLatch = null;
        // Switching the flag and creating the latch under one monitor means a waiting caller reads
        // the latch of the computation that is actually running.
        synchronized (this) {
            if (!isCalculating.compareAndSet(false, true)) {
                runningLatch = latch;
            } else {
                latch = new CountDownLatch(1);
            }
        }
        if (null != runningLatch) {
            try {
                runningLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return cachedAvailability;
        }

        // Captured before the cache is overwritten, so notifyIfChanged can compare the old and new
        // lists.
        var previousAvailability = cachedAvailability;

        try {
            // Services that are not included get no task and are missing from the result. Each
            // task records the name, the status and the URLs as they are at that moment.
            List<Callable<ApiServiceAvailability>> tasks = services.stream()
                    .filter(IExternalService::isIncluded)
                    .map(service -> (Callable<ApiServiceAvailability>) () -> ApiServiceAvailability.builder()
                            .name(service.getName())
                            .connectionStatus(service.isAvailable(logError) ?
                                    ApiServiceAvailability.ConnectionStatus.ESTABLISHED :
                                    ApiServiceAvailability.ConnectionStatus.FAILED)
                            .urls(service.getUrls())
                            .build())
                    .toList();

            List<Future<ApiServiceAvailability>> futures = executorService.invokeAll(tasks);

            // A task that fails becomes null and is filtered out, so the list can hold fewer
            // entries than there were tasks.
            cachedAvailability = futures.stream()
                    .map(f -> {
                        try {
                            return f.get();
                        } catch (InterruptedException | ExecutionException e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .toList();

            notifyIfChanged(previousAvailability, cachedAvailability, shouldSendExternalServicesAvailabilityNotification);

        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs in finally, so waiting callers are released and the flag is reset even when the
            // check throws.
            latch.countDown();
            isCalculating.set(false);
        }

        return cachedAvailability;
    }

    @PreDestroy
    public void shutdownExecutor() {
        log.info("Shutting down executor for ExternalServicesAvailabilityService...");
        // shutdown stops new tasks from being accepted and lets any running checks finish.
        executorService.shutdown();
    }
}
