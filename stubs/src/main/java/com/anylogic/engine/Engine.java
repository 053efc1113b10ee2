// Stand-in for the outside simulation engine: the discrete-event engine.
package com.anylogic.engine;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TreeSet;

/**
 * Discrete-event engine. Model time is counted in days from the start date. start(root) sets the
 * root agent up and leaves the engine PAUSED; run (in real time, if that mode is on) or runFast (as
 * fast as possible) then fire the scheduled events in time order until the stop date, where the
 * engine becomes FINISHED. An exception from the model ends the run in state ERROR.
 */
public class Engine {

	/**
	 * IDLE before start; PAUSED after start or pause; RUNNING while events fire; FINISHED at the
	 * stop date or after finish; ERROR after a model exception.
	 */
	public enum State {
		IDLE, PAUSED, RUNNING, FINISHED, ERROR
	}

	/** Events scheduled for the same time fire in the order they were scheduled. */
	public static final int EVENT_SELECTION_FIFO = 0;
	/** Events scheduled for the same time fire in the reverse order they were scheduled. */
	public static final int EVENT_SELECTION_LIFO = 1;

	private static final System.Logger LOG = System.getLogger(Engine.class.getName());
	/**
	 * Model time is always counted in days in this stub, unlike AnyLogic, where the model time
	 * unit is a setting of the model; getTimeUnit, dateToTime, timeToDate and toModelTime all rest
	 * on this fixed unit.
	 */
	private static final TimeUnits TIME_UNIT = TimeUnits.DAY;
	/** Wall-clock step of a real-time run, in milliseconds. */
	private static final long REAL_TIME_STEP_MS = 20;
	/** How long finish waits for a run on another thread to end, in milliseconds. */
	private static final long FINISH_WAIT_MS = 10_000;

	private final Experiment<?> experiment;
	private final TreeSet<EngineEvent> queue = new TreeSet<>(this::compareEvents);
	private long sequence;
	private int selectionMode = EVENT_SELECTION_FIFO;

	private Agent root;
	private Date startDate = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
	private volatile Date stopDate;

	private volatile double time;
	private volatile State state = State.IDLE;
	private volatile boolean realTimeMode = true;
	private volatile double realTimeScale = 1;
	private volatile boolean pauseRequested;
	private volatile boolean finishRequested;
	private volatile Thread runner;
	private volatile Throwable error;

	public Engine(Experiment<?> experiment) {
		this.experiment = experiment;
	}

	public Experiment<?> getExperiment() {
		return experiment;
	}

	public Agent getRoot() {
		return root;
	}

	public State getState() {
		return state;
	}

	/** The exception that put the engine into state ERROR, or null. */
	public Throwable getError() {
		return error;
	}

	public TimeUnits getTimeUnit() {
		return TIME_UNIT;
	}

	// ----- dates and time

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * The date of model time 0; set before start.
	 */
	public void setStartDate(Date startDate) {
		requireState(State.IDLE, "set the start date");
		this.startDate = new Date(startDate.getTime());
	}

	public Date getStopDate() {
		return stopDate;
	}

	/**
	 * The date the run ends at; events scheduled exactly then still fire. Null runs until no event
	 * is left.
	 */
	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate == null ? null : new Date(stopDate.getTime());
	}

	public double time() {
		return time;
	}

	public Date date() {
		return timeToDate(time);
	}

	public double dateToTime(Date date) {
		return (date.getTime() - startDate.getTime()) / (double) TIME_UNIT.millis();
	}

	public Date timeToDate(double time) {
		return new Date(startDate.getTime() + Math.round(time * TIME_UNIT.millis()));
	}

	/**
	 * Converts an amount of the given unit to model time units.
	 */
	public double toModelTime(double amount, TimeUnits units) {
		return units.convertTo(amount, TIME_UNIT);
	}

	private double stopTime() {
		Date stop = stopDate;
		return stop == null ? Double.POSITIVE_INFINITY : dateToTime(stop);
	}

	/**
	 * Share of the run done: 0 before start, 1 when finished, otherwise model time over the stop
	 * time; -1 when no stop date is set.
	 */
	public double getProgress() {
		State current = state;
		if (current == State.IDLE) {
			return 0;
		}
		if (current == State.FINISHED) {
			return 1;
		}
		double stop = stopTime();
		if (Double.isInfinite(stop)) {
			return -1;
		}
		if (stop <= 0) {
			return 1;
		}
		return Math.max(0, Math.min(1, time / stop));
	}

	// ----- settings

	/**
	 * EVENT_SELECTION_FIFO or EVENT_SELECTION_LIFO; set before start.
	 */
	public void setSimultaneousEventsSelectionMode(int mode) {
		// This stub accepts only FIFO and LIFO, unlike AnyLogic, which also offers a random order
		// for simultaneous events.
		if (mode != EVENT_SELECTION_FIFO && mode != EVENT_SELECTION_LIFO) {
			throw new IllegalArgumentException("Unknown event selection mode " + mode);
		}
		requireState(State.IDLE, "change the event selection mode");
		this.selectionMode = mode;
	}

	public boolean isRealTimeMode() {
		return realTimeMode;
	}

	/**
	 * With real-time mode on, run keeps model time in step with the wall clock times the scale;
	 * off, it runs as fast as possible. May change while running.
	 */
	public void setRealTimeMode(boolean realTimeMode) {
		this.realTimeMode = realTimeMode;
	}

	public double getRealTimeScale() {
		return realTimeScale;
	}

	/**
	 * Model time units per wall-clock second in real-time mode; 0 holds model time still.
	 */
	public void setRealTimeScale(double realTimeScale) {
		if (realTimeScale < 0 || Double.isNaN(realTimeScale)) {
			throw new IllegalArgumentException("The real-time scale must not be negative: " + realTimeScale);
		}
		this.realTimeScale = realTimeScale;
	}

	// ----- run control

	/**
	 * Sets the root agent up at model time 0 and leaves the engine PAUSED, ready to run. An
	 * exception from the model's setup puts the engine into state ERROR.
	 */
	public void start(Agent root) {
		requireState(State.IDLE, "start");
		this.root = root;
		this.time = 0;
		this.pauseRequested = false;
		this.finishRequested = false;
		root.attach(this);
		state = State.PAUSED;
		try {
			root.start();
		} catch (RuntimeException | java.lang.Error e) {
			fail(e);
		}
	}

	/**
	 * Runs until the stop date, a pause or finish, in real time while real-time mode is on.
	 */
	public void run() {
		runLoop(false);
	}

	/**
	 * Runs as fast as possible until the stop date, a pause or finish, whatever the real-time mode.
	 */
	public void runFast() {
		runLoop(true);
	}

	/**
	 * Asks a running engine to stop after the current event; it becomes PAUSED and can run again.
	 */
	public void pause() {
		if (state == State.RUNNING) {
			pauseRequested = true;
		}
	}

	/**
	 * True while a pause was asked for and the run has not stopped yet.
	 */
	public boolean isPausing() {
		return pauseRequested && state == State.RUNNING;
	}

	/**
	 * Ends the run: no further event fires and the engine becomes FINISHED. A run on another thread
	 * is waited for. Has no effect before start or after the run ended.
	 */
	public void finish() {
		State current = state;
		if (current == State.IDLE || current == State.FINISHED || current == State.ERROR) {
			return;
		}
		finishRequested = true;
		Thread running = runner;
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join(FINISH_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (state == State.PAUSED) {
			endRun();
		}
	}

	private void runLoop(boolean fast) {
		State current = state;
		if (current == State.FINISHED || current == State.ERROR) {
			return;
		}
		requireState(State.PAUSED, "run");
		runner = Thread.currentThread();
		state = State.RUNNING;
		try {
			while (true) {
				if (finishRequested) {
					endRun();
					return;
				}
				if (pauseRequested) {
					pauseRequested = false;
					state = State.PAUSED;
					return;
				}
				EngineEvent next = firstEvent();
				double stop = stopTime();
				if (next == null && Double.isInfinite(stop)) {
					endRun();
					return;
				}
				double target = next == null ? stop : Math.min(next.scheduledTime, stop);
				if (!fast && !waitInRealTime(target)) {
					continue;
				}
				time = Math.max(time, target);
				if (next == null || next.scheduledTime > stop) {
					endRun();
					return;
				}
				EngineEvent event = pollEvent();
				if (event != null) {
					event.execute();
				}
			}
		} catch (RuntimeException | java.lang.Error e) {
			fail(e);
		} finally {
			runner = null;
		}
	}

	/**
	 * Advances model time towards the target in step with the wall clock. Returns false when a
	 * pause or finish was asked for on the way.
	 */
	private boolean waitInRealTime(double target) {
		long last = System.nanoTime();
		while (time < target) {
			if (finishRequested || pauseRequested) {
				return false;
			}
			if (!realTimeMode) {
				return true;
			}
			try {
				Thread.sleep(REAL_TIME_STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				finishRequested = true;
				return false;
			}
			long now = System.nanoTime();
			time = Math.min(target, time + (now - last) / 1e9 * realTimeScale);
			last = now;
		}
		return true;
	}

	private void endRun() {
		synchronized (queue) {
			queue.forEach(e -> e.scheduled = false);
			queue.clear();
		}
		state = State.FINISHED;
	}

	private void fail(Throwable e) {
		error = e;
		state = State.ERROR;
		LOG.log(System.Logger.Level.ERROR, "Model error at model time " + time + ": " + e.getMessage(), e);
		synchronized (queue) {
			queue.forEach(ev -> ev.scheduled = false);
			queue.clear();
		}
	}

	private void requireState(State required, String action) {
		if (state != required) {
			throw new IllegalStateException("Cannot " + action + " in engine state " + state);
		}
	}

	// ----- event queue

	private int compareEvents(EngineEvent a, EngineEvent b) {
		int byTime = Double.compare(a.scheduledTime, b.scheduledTime);
		if (byTime != 0) {
			return byTime;
		}
		return selectionMode == EVENT_SELECTION_FIFO
				? Long.compare(a.sequence, b.sequence)
				: Long.compare(b.sequence, a.sequence);
	}

	/**
	 * Schedules (or moves) the event to the given model time, which must not lie in the past. After
	 * the run has ended nothing is scheduled any more.
	 */
	void schedule(EngineEvent event, double at) {
		if (Double.isNaN(at) || at < time) {
			throw new IllegalArgumentException("Cannot schedule an event at " + at + ", before the model time " + time);
		}
		synchronized (queue) {
			if (state == State.FINISHED || state == State.ERROR) {
				return;
			}
			if (event.scheduled) {
				queue.remove(event);
			}
			event.scheduledTime = at;
			event.sequence = ++sequence;
			event.scheduled = true;
			queue.add(event);
		}
	}

	void unschedule(EngineEvent event) {
		synchronized (queue) {
			if (event.scheduled) {
				queue.remove(event);
				event.scheduled = false;
			}
		}
	}

	private EngineEvent firstEvent() {
		synchronized (queue) {
			return queue.isEmpty() ? null : queue.first();
		}
	}

	private EngineEvent pollEvent() {
		synchronized (queue) {
			EngineEvent event = queue.pollFirst();
			if (event != null) {
				event.scheduled = false;
			}
			return event;
		}
	}
}
