/*
 * Entity that owns a dashboard's pages. @OrderColumn stores each page's list position, so the
 * order survives reloading. Cascade with orphanRemoval deletes a page removed from the list when
 * the dashboard is saved. Index-taking adds clamp the index into range, id lookups never find
 * unsaved pages, and copy builds an unsaved copy of the whole page tree.
 */
package com.garlania.data.statistics.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.garlania.data.util.Pair;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.Setter;

/**
 * The dashboard of a run configuration: its pages in display order.
 */
@Entity
@Getter
@Setter
public class DashboardData {

	@Id
	@GeneratedValue
	private Long id;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<DashboardPage> pages = new ArrayList<>();

	/** Appends a new page with the given name. */
	public DashboardPage addPage(String name) {
		DashboardPage page = new DashboardPage(name);
		pages.add(page);
		return page;
	}

	/** Inserts a new page at the index (appends when the index is past the end). */
	public DashboardPage addPage(String name, int index) {
		DashboardPage page = new DashboardPage(name);
		// Clamping avoids IndexOutOfBoundsException: with 3 pages, index 7 becomes 3 (append) and
		// index -2 becomes 0 (front).
		pages.add(Math.max(0, Math.min(index, pages.size())), page);
		return page;
	}

	public DashboardPage addPage(DashboardPage page) {
		pages.add(page);
		return page;
	}

	/** Inserts the page at the index (appends when the index is past the end). */
	public DashboardPage addPage(int index, DashboardPage page) {
		pages.add(Math.max(0, Math.min(index, pages.size())), page);
		return page;
	}

	public void removePage(DashboardPage page) {
		// DashboardPage defines no equals, so removal is by identity.
		pages.remove(page);
	}

	/**
	 * Removes the page with the id.
	 *
	 * @return the removed page and the index it had, or null when no page has the id
	 */
	public Pair<DashboardPage, Integer> removePage(long pageId) {
		// An unsaved page has a null id and is never found, so the result is null.
		DashboardPage page = getPage(pageId);
		if (page == null) {
			return null;
		}
		// The index is read before removal, so the returned pair can be passed to addPage(int,
		// DashboardPage) to put the page back where it was.
		int index = pages.indexOf(page);
		pages.remove(index);
		return new Pair<>(page, index);
	}

	/** The page with the id, or null. */
	public DashboardPage getPage(long pageId) {
		return pages.stream().filter(p -> p.getId() != null && p.getId() == pageId).findFirst().orElse(null);
	}

	/** The first page with the name, or null. */
	public DashboardPage getPage(String pageName) {
		// Page names are not unique; the first one in page order wins.
		return pages.stream().filter(p -> Objects.equals(p.getPageName(), pageName)).findFirst().orElse(null);
	}

	/** The page holding the chart with the id. */
	public Optional<DashboardPage> getPageByChart(long chartId) {
		// Empty when no page holds a saved chart with that id.
		return pages.stream().filter(p -> p.getChartById(chartId).isPresent()).findFirst();
	}

	/** A copy with copies of the pages, without ids. */
	public DashboardData copy() {
		DashboardData copy = new DashboardData();
		// addPage(DashboardPage) appends, so the copy keeps the page order.
		pages.forEach(p -> copy.addPage(p.copy()));
		return copy;
	}
}
