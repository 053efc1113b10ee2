// Stand-in for the outside compiled simulation model: a path agent between two points of the map.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.anylogic.engine.markup.GISPoint;
import com.anylogic.engine.markup.GISRoute;
import com.garlania.data.simulation.model.ILocationSim;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.path.PathData;

import lombok.Getter;
import lombok.Setter;

/**
 * A path from one map point to another, built from its path data. It is put in use with enable and out of
 * use with disable; a blocked path (e.g. by an event) stays unused until unblocked. The route and end
 * points are its drawing on the map.
 */
public class SourcePath extends Agent implements ISourcePath {

	public ILocationSim from;
	public ILocationSim to;
	public PathData data;
	public GISPoint startPoint;
	public GISPoint endPoint;
	@Getter
	@Setter
	private GISRoute route;
	@Getter
	private boolean enabled;
	private boolean blocked;

	public SourcePath(ILocationSim from, ILocationSim to, PathData data) {
		this.from = from;
		this.to = to;
		this.data = data;
	}

	@Override
	public PathData getData() {
		return data;
	}

	@Override
	public ILocationSim getFrom() {
		return from;
	}

	@Override
	public ILocationSim getTo() {
		return to;
	}

	@Override
	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	@Override
	public boolean isBlocked() {
		return blocked;
	}

	/** Blocks the path, which also takes it out of use. */
	public void block() {
		blocked = true;
		enabled = false;
	}

	public void unblock() {
		blocked = false;
	}
}
