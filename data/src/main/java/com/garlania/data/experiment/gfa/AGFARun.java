/*
 * Stored result of a greenfield analysis, built up piece by piece: flows, new sites and their
 * locations are appended through the add methods. The run owns all three lists by cascade. The
 * statistics container comes from the single-container base. The new-site icon is taken from the
 * configuration at construction, so a later change to the configuration's icon does not reach this
 * run.
 */
package com.garlania.data.experiment.gfa;

import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.scenario.structure.Node;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Result of a greenfield analysis: the new sites found (with their locations, outside any scenario)
 * and the flows that serve the customers from them.
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public abstract class AGFARun<T extends AGFAData> extends ASingleContainerRun<T> {

	/**
	 * Lombok accessors are turned off here; the hand-written getSDSList and setSDSList take their
	 * place.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	/**
	 * Linked by a join table; without orphanRemoval, sites dropped from the list are not deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable
	private List<SiteData> sites = new ArrayList<>();

	/**
	 * Same mapping as the sites: cascaded, through a join table, and without orphan removal.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable
	private List<Location> locations = new ArrayList<>();

	/** Icon given to the new sites, taken over from the run configuration. */
	@ManyToOne
	private Icon newSiteIcon;

	/** Structure view nodes of the result; not stored. */
	@Transient
	private List<Node> structureNodes = new ArrayList<>();

	protected AGFARun(T experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
		// A null configuration leaves the icon null.
		this.newSiteIcon = experimentData == null ? null : experimentData.getNewSiteIcon();
	}

	public List<SourceDestinationSourcing> getSDSList() {
		return sdsList;
	}

	public void setSDSList(List<SourceDestinationSourcing> sdsList) {
		// Null becomes an empty list, so addSDS never meets a null list.
		this.sdsList = sdsList == null ? new ArrayList<>() : sdsList;
	}

	public void addSDS(SourceDestinationSourcing sds) {
		sdsList.add(sds);
	}

	public void addSite(SiteData site) {
		sites.add(site);
	}

	public void addLocation(Location location) {
		locations.add(location);
	}

	/** Names of the new sites, comma separated. */
	public String getSiteNames() {
		// Skips sites without names: sites A, unnamed and B give "A, B", and no sites give an
		// empty string.
		return sites.stream().map(SiteData::getName).filter(Objects::nonNull).collect(Collectors.joining(", "));
	}
}
