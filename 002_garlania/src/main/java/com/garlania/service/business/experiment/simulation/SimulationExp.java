/*
 * Drives one simulation run. createExperiment builds the engine, the manager and the route
 * providers from the simulation data and the run, and then run or runFast executes it. A single
 * stopped flag is the stop signal: stop, interrupt, full progress and an engine error all set it.
 * Polling loops that wake every 300 ms react to the flag by stopping the experiment. While the run
 * goes on, listeners are told about statistics at a throttled interval and, in fast mode, about
 * model time progress.
 */
package com.garlania.service.business.experiment.simulation;

import alx_model.Main;
import alx_model.Simulation;

import com.garlania.data.DateUtils;
import com.garlania.data.auth.UpdateStatisticsSpeed;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IProgressable;
import com.garlania.data.experiment.RunStatusDetails;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.IExperimentListener;
import com.garlania.service.business.gis.ALGISRouteProvider;
import com.garlania.service.business.gis.ALTileProvider;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.CancelableThreadFactory;
import com.garlania.service.localization.LocalizedMessages;
import com.anylogic.engine.Engine;
import com.anylogic.engine.gui.ExperimentHost;
import com.anylogic.engine.gui.IExperimentHost;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class SimulationExp implements IExperiment<ModelRun>, IProgressable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationExp.class);
    /**
     * REAL_TIME and VIRTUAL_TIME are indices into execSpeed: 4 selects scale 1, and 8 selects 1000
     * with real-time mode switched off.
     */
    private static final int REAL_TIME = 4;
    private static final int VIRTUAL_TIME = 8;
    private static final double[] execSpeed = {
            0, 0.01, 0.1, 0.5, 1, 2, 10, 100, 1000
    };

    public static final Random random = new Random();

    private final SimulationData data;
    @Getter
    private Simulation experiment;
    @Getter
    private int speed;
    private boolean fast;
    @Getter
    private ALXManager manager;
    /**
     * Set by stop, interrupt or an engine error, and read by the polling loops, including the one
     * on the listener thread.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final ALXOnlineRouteProvider alxRouteProvider;

    @Setter
    private ModelRun run;

    private final ScenarioManager scenarioManager;
    @Getter
    private IExperimentHost host;
    private final LocalizedMessages localizedMessages;

    @Setter
    @Getter
    private IExperimentListener onStatisticsUpdatedListener;
    @Setter
    private IExperimentListener onModelTimeUpdatedListener;

    @Setter
    @Getter
    private UserSettings settings;
    private ThreadFactory threadFactory;

    public SimulationExp(final SimulationData data,
                         ALXOnlineRouteProvider routeProvider,
                         ScenarioManager scenarioManager,
                         LocalizedMessages localizedMessages) {
        this.data = data;
        this.alxRouteProvider = routeProvider;
        this.scenarioManager = scenarioManager;
        this.localizedMessages = localizedMessages;
        // Listener threads are daemons, so a running poll loop does not keep the JVM alive; their
        // names are numbered from the format.
        threadFactory = new ThreadFactoryBuilder().setNameFormat("alx-experiment-listener-%d")
                .setThreadFactory(new CancelableThreadFactory("alx-experiment-listener-%d"))
                .setDaemon(true).build();
    }

    @Override
    public ModelRun getResult() {
        return this.run;
    }

    /**
     * Polls every 300 ms until stopped, so a stop request takes effect within about one sleep. An
     * IDLE engine ends the loop without calling experiment.stop.
     */
    public void run() {
        log.debug("<---------- Run loop started ---------->");

        Long start = System.currentTimeMillis();

        while (true) {

            if (stopped.get()) {
                experiment.stop();
                log.debug("<---------- Run loop finished ---------->");
                return;
            }
            if (getEngine().getState() == Engine.State.IDLE) {
                log.warn("Run {} in IDLE state", this.data);
                return;
            }
            // An error only raises the flag; the next pass sees it and stops the experiment.
            if (getEngine().getState() == Engine.State.ERROR) {
                log.warn("Run {} in ERROR state", this.data);
                this.stopped.set(true);
            }

            try {
                // Chart updates need the setting to be explicitly true. With MEDIUM as the default
                // speed, the listener fires once at least getDelay milliseconds of wall time have
                // passed since it last fired.
                if (settings != null && settings.getUpdateChartsDuringSimulation() != null && settings.getUpdateChartsDuringSimulation()) {
                    Long current = System.currentTimeMillis();
                    UpdateStatisticsSpeed updateSpeed = settings.getSpeedOfUpdateCharts();
                    if (updateSpeed == null) {
                        updateSpeed = UpdateStatisticsSpeed.MEDIUM; //by default
                    }
                    if (current - start >= updateSpeed.getDelay()) {
                        start = current;
                        onStatisticsUpdatedListener.onProgressUpdated();
                    }
                }
                Thread.sleep(300);
                // Full progress raises the stopped flag, so the experiment is stopped on the
                // following pass, after one more sleep.
                if (this.getProgress() >= 1) {
                    log.debug("{} finished, progress: {}%", this.data, this.getProgress() * 100);
                    stop();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Runs beside runFast on its own thread. On a stop request it stops the experiment and
     * finishes the manager.
     */
    private void listenStopTrigger() {
        Long start = System.currentTimeMillis();
        int counter = 0;

        LocalDateTime startTime = getModelLocalDateTime();
        LocalDateTime currentModelTime;

        while (true) {

            if (stopped.get()) {
                experiment.stop();
                // stop manager
                manager.finish();
                log.debug("{}, stopped by user", this.data);
                return;
            }

            currentModelTime = getModelLocalDateTime();

            // execute only if model time has advanced since the last check
            if (currentModelTime.isAfter(startTime)) {

                // on statistics updated
                if (settings != null && settings.getUpdateChartsDuringSimulation() != null && settings.getUpdateChartsDuringSimulation()) {
                    Long current = System.currentTimeMillis();
                    UpdateStatisticsSpeed updateSpeed = settings.getSpeedOfUpdateCharts();

                    if (updateSpeed == null) {
                        updateSpeed = UpdateStatisticsSpeed.MEDIUM; //by default
                    }
                    if (current - start >= updateSpeed.getDelay()) {
                        start = current;
                        onStatisticsUpdatedListener.onProgressUpdated();
                    }
                }

                // on model time update invoke, every 7 cycles
                if (counter % 7 == 0) {
                    counter = 0;
                    if (null != onModelTimeUpdatedListener) {
                        onModelTimeUpdatedListener.onProgressUpdated();
                    }
                }
                // update model time
                startTime = currentModelTime;
            }

            counter++;
            try {
                // sleep
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Interruption ends the loop without stopping the experiment or finishing the
                // manager.
                break;
            }
        }
    }

    public boolean runFast() {
        // The new root agent takes the manager and the run data that createExperiment attached to
        // the experiment, so createExperiment must come first.
        Main root = new Main(getEngine(), null, null);
        root.manager = experiment.manager;
        root.runData = experiment.modelRun;
        Thread stopListener = threadFactory.newThread(this::listenStopTrigger);
        stopListener.start();
        // FIFO selection runs events scheduled for the same time in the order they were scheduled.
        getEngine().setSimultaneousEventsSelectionMode(Engine.EVENT_SELECTION_FIFO);
        getEngine().start(root);
        getEngine().runFast();
        Engine.State state = getEngine().getState();
        if (state == Engine.State.ERROR) {
            log.warn("Run {} in ERROR state", this.data);
        }
        // Raising the flag lets the listener thread stop the experiment and finish the manager on
        // its next pass. The result is false only when the engine ended in ERROR.
        this.stop();

        return state != Engine.State.ERROR;
    }

    public void prepareRunFast() {
        this.fast = true;
    }

    /**
     * run must be set before this call, because its dates, seed and statistics container are used
     * here.
     */
    public void createExperiment(boolean withAnimation) {
        this.speed = REAL_TIME;

        this.experiment = new Simulation();
        // prepare scenario before run
        Scenario toRun = data.getScenario();
        // The scenario is prepared before ALXManager is built over it.
        scenarioManager.prepareScenario(toRun);

        Date start = DateUtils.LocalDateTimeToDate(run.getStart());
        // The stop date is one day after the run end, so the end day itself is simulated: an end
        // at midnight of one day stops at midnight of the next.
        Date end = DateUtils.LocalDateTimeToDate(run.getEnd().plusDays(1));

        manager = new ALXManager(toRun, withAnimation, alxRouteProvider, localizedMessages);
        // A seed from the data makes runs repeatable; otherwise a random seed is drawn. Either way
        // it is stored as the run's actual seed.
        long seed = data.getSeed() != null ? data.getSeed() : random.nextLong();
        manager.initRandom(seed);

        // An ExperimentHost exists only for animated runs, and getProgress uses it when present.
        if (withAnimation) {
            this.host = new ExperimentHost(experiment);
            experiment.setup(this.host);
        }
        experiment.getEngine().setStartDate(start);
        experiment.getEngine().setStopDate(end);
        run.setActualSeed(seed);
        run.getStatisticsContainer().setSettings(data.getStatisticsSettings());
        experiment.setModelRun(run);
        experiment.manager = manager;

        // The precision is converted to kilometres and then to metres: 0.5 km gives 500.
        double routesPrecisionInMeters = data.getScenario().getUnitConverter()
                .convertToKM(data.getRoutesPrecision(), data.getRoutesPrecisionUnit()) * 1000;
        // The route provider is static and replaced on every call, while the tile provider is
        // created once and then reused.
        Main.routeProvider = new ALGISRouteProvider(alxRouteProvider, routesPrecisionInMeters);
        if (Main.tileProvider == null) {
            Main.tileProvider = new ALTileProvider();
        }
    }

    public Engine getEngine() {
        return experiment != null ? experiment.getEngine() : null;
    }

    /**
     * speed indexes execSpeed, so 6 gives real-time scale 10. Only VIRTUAL_TIME turns real-time
     * mode off, and an index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
        experiment.getEngine().setRealTimeMode(speed != VIRTUAL_TIME);
        experiment.getEngine().setRealTimeScale(execSpeed[speed]);
    }

    public Date date() {
        Engine engine = getEngine();
        // Without an experiment, the current wall-clock time takes the place of model time.
        return engine != null ? engine.date() : new Date();
    }

    public Engine.State getState() {
        return experiment.getEngine().getState();
    }

    public void interrupt() {
        this.stopped.set(true);
        LOGGER.debug("Experiment interrupted!");
    }

    public void stop() {
        this.stopped.set(true);
    }

    public double getProgress() {
        try {
            // Any failure, including having no experiment yet, yields 0.0, so the polling loops
            // simply continue.
            return host != null ? host.getProgress() : getEngine().getProgress();
        } catch (Exception e) {
            LOGGER.debug("Failed getProgress(): \n" + e.getMessage());
        }
        return 0.0;
    }

    public String getModelTime() {

        // Model time formatted to the second, with no zone or fraction.
        final DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return formatter.format(DateUtils.DateToLocalDateTime(this.date()));
    }

    private LocalDateTime getModelLocalDateTime() {
        return DateUtils.DateToLocalDateTime(this.date());
    }

    public RunStatusDetails getProperty() {
        return data != null ? data.getProperty() : null;
    }
}
