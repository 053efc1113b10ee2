/*
 * JPA converter that stores a statistic by its name and reads it back by looking the name up in a
 * static list.
 */
package com.garlania.data.converter;

import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.UnresolvedStatistics;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a statistic by its name and finds it again among the known statistics, which the
 * statistics manager hands over at start-up; a name not among them (a statistic a run registered,
 * such as the objective members of a network optimization) is read back as a placeholder.
 */
@Converter
public class StatisticsAttributeConverter implements AttributeConverter<IStatistics, String> {

	/** The known statistics; set by the statistics manager. */
	public static List<IStatistics> statistics = new ArrayList<>();

	@Override
	public String convertToDatabaseColumn(IStatistics attribute) {
		return attribute == null ? null : attribute.getName();
	}

	@Override
	public IStatistics convertToEntityAttribute(String name) {
		if (name == null) {
			return null;
		}
		// Linear search where the first matching name wins. Until the list is filled, every name
		// reads as a placeholder, and each read creates a new UnresolvedStatistics instance.
		return statistics.stream().filter(s -> name.equals(s.getName())).findFirst()
				.orElseGet(() -> new UnresolvedStatistics(name));
	}
}
