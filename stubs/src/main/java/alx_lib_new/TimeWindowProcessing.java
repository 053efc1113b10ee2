// Stand-in for the outside compiled simulation model: the agent of a facility that keeps its time windows.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.simulation.time_windows.TimeWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the time windows that apply to a facility. setWindows gives the windows of the scenario; each
 * initAndRun puts the windows set last in force.
 */
public class TimeWindowProcessing extends Agent {

	private List<TimeWindow> windows = new ArrayList<>();
	private List<TimeWindow> activeWindows = new ArrayList<>();

	public void setWindows(List<TimeWindow> windows) {
		this.windows = new ArrayList<>(windows);
	}

	/** Puts the windows set last in force. */
	public void initAndRun() {
		activeWindows = new ArrayList<>(windows);
	}

	/** The windows in force. */
	public List<TimeWindow> getActiveWindows() {
		return Collections.unmodifiableList(activeWindows);
	}
}
