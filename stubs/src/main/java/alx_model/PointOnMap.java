// Stand-in for the outside compiled simulation model: a point of the map where facilities stand.
package alx_model;

import alx_lib_new.SourcePath;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.ILocationSim;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.path.PathData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * A location of the scenario on the map, shared by the facilities standing there (its agents). It owns
 * the paths leaving it: paths lists all of them, pathMap those usable in the current period by
 * destination point.
 */
public class PointOnMap extends Agent implements ILocationSim {

	@Getter
	private final Location data;
	/** Every path leaving this point, in the order added. */
	public final List<SourcePath> paths = new ArrayList<>();
	/** Paths usable now, by destination point. */
	public final Map<ILocationSim, List<ISourcePath>> pathMap = new LinkedHashMap<>();
	private final List<IFacility<?>> facilities = new ArrayList<>();

	public PointOnMap(Location data) {
		this.data = data;
	}

	@Override
	public Location getLocation() {
		return data;
	}

	@Override
	public double getLatitude() {
		return data.getLatitude();
	}

	@Override
	public double getLongitude() {
		return data.getLongitude();
	}

	/** Places the facility built from the data at this point; the data must stand at this location. */
	public void add(IFacility<?> facility, FacilityData<?> data) {
		if (data.getLocation() != this.data) {
			throw new IllegalArgumentException(data.getName() + " does not stand at " + this.data);
		}
		if (!facilities.contains(facility)) {
			facilities.add(facility);
		}
	}

	@Override
	public List<IFacility<?>> getFacilities() {
		return Collections.unmodifiableList(facilities);
	}

	/**
	 * Paths usable now from this point to the other one; with onlyEnabled, only those in use.
	 */
	@Override
	public List<ISourcePath> getPaths(ILocationSim to, boolean onlyEnabled) {
		List<ISourcePath> usable = pathMap.getOrDefault(to, List.of());
		if (!onlyEnabled) {
			return new ArrayList<>(usable);
		}
		return usable.stream().filter(p -> !(p instanceof SourcePath s) || s.isEnabled()).toList();
	}

	/** A new path of the data from this point to the other one; it starts usable but not in use. */
	@Override
	public ISourcePath addPath(PathData data, ILocationSim to) {
		SourcePath path = new SourcePath(this, to, data);
		path.createAndStart(this);
		paths.add(path);
		pathMap.computeIfAbsent(to, k -> new ArrayList<>()).add(path);
		return path;
	}

	@Override
	public String toString() {
		return "PointOnMap(" + data + ")";
	}
}
