/*
 * Drawable for one member of a list template. The superclass computes from the single statistic,
 * which both getStatistics and getSingleStatistics return; listTemplate only records the owning
 * template.
 */
package com.garlania.data.statistics.drawable;

import java.util.List;

import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;

import lombok.Getter;

/**
 * A chart line of a list template: one of its listed statistics.
 */
@Getter
public class DrawableListTemplate extends Drawable {

	/** The list template the line belongs to. */
	private final IStatistics listTemplate;

	public DrawableListTemplate(IStatistics listTemplate, IStatistics singleStatistics, List<StatisticsKey> keys,
			List<String> keyValues, List<IStatisticValue> items, IContainer container) {
		super(singleStatistics, keys, keyValues, items, container);
		this.listTemplate = listTemplate;
	}

	/** The listed statistic this line shows. */
	public IStatistics getSingleStatistics() {
		return getStatistics();
	}

	@Override
	public String getDescription() {
		// Unlike Drawable, the statistic's text is kept even when there are key values ("Demand,
		// Berlin"), so lines of different listed statistics with the same key values can still be
		// told apart.
		return getKeyValues().isEmpty() ? getSingleStatistics().getText()
				: getSingleStatistics().getText() + ", " + String.join(", ", getKeyValues());
	}
}
