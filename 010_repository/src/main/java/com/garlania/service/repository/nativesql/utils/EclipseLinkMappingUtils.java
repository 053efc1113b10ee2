/*
 * Reads EclipseLink's class descriptor for an entity class and condenses it into an
 * EntityMappingInfo record. The record holds the qualified table name, the inheritance
 * discriminator column and this class's value for it, and one join table entry per many-to-many
 * attribute. getEntityMappingInfo unwraps the EntityManager to reach the server session, and
 * toJoinTableMappingInfo converts each many-to-many mapping. The EntityManager must be backed by
 * EclipseLink for the unwrap to succeed.
 */
package com.garlania.service.repository.nativesql.utils;

import jakarta.persistence.EntityManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.collections4.map.UnmodifiableMap;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ManyToManyMapping;

@UtilityClass
public class EclipseLinkMappingUtils
{

	public EntityMappingInfo getEntityMappingInfo(EntityManager entityManager, Class<?> entityClass)
	{
		final var eclipseLinkEntityManager = entityManager.unwrap(JpaEntityManager.class);
		final var descriptor = eclipseLinkEntityManager.getServerSession().getClassDescriptor(entityClass);
		// A class the session does not know, such as a non-entity, has no descriptor and is
		// rejected.
		if (descriptor == null)
		{
			throw new IllegalArgumentException("EclipseLink descriptor not found for " + entityClass.getName());
		}

		final var tableName = descriptor.getDefaultTable().getQualifiedName();

		// Keyed by attribute name in mapping order; if a name repeats, the first mapping is kept.
		final var joinTablesByPropertyNames = descriptor.getMappings().stream()
				.filter(ManyToManyMapping.class::isInstance)
				.map(ManyToManyMapping.class::cast)
				.collect(Collectors.toMap(
						DatabaseMapping::getAttributeName,
						EclipseLinkMappingUtils::toJoinTableMappingInfo,
						(existing, duplicate) -> existing,
						LinkedHashMap::new
				));

		String discriminatorColumn = null;
		Object discriminatorValue = null;
		// Without inheritance, both discriminator fields stay null. Otherwise the indicator map is
		// searched by value to find the key stored for this exact class, and a class with no entry
		// gives null.
		if (descriptor.hasInheritance())
		{
			final var inheritancePolicy = descriptor.getInheritancePolicy();
			discriminatorColumn = inheritancePolicy.getClassIndicatorField().getName();

			final Map<?, ?> indicatorMapping = inheritancePolicy.getClassIndicatorMapping();
			discriminatorValue = indicatorMapping.entrySet().stream()
					.filter(entry -> Objects.equals(entry.getValue(), entityClass))
					.map(Map.Entry::getKey)
					.findFirst()
					.orElse(null);
		}

		return new EntityMappingInfo(
				tableName,
				discriminatorColumn,
				discriminatorValue,
				UnmodifiableMap.unmodifiableMap(joinTablesByPropertyNames)
		);
	}

	private JoinTableMappingInfo toJoinTableMappingInfo(ManyToManyMapping mapping)
	{
		final var sourceFields = mapping.getSourceRelationKeyFields();
		final var targetFields = mapping.getTargetRelationKeyFields();

		// Only a single-column key on each side is handled, so the record can hold one source and
		// one target column name.
		if (sourceFields.size() != 1 || targetFields.size() != 1)
		{
			throw new IllegalStateException(
					"Composite relation keys are not supported for property '%s'".formatted(mapping.getAttributeName())
			);
		}

		return new JoinTableMappingInfo(
				mapping.getRelationTableQualifiedName(),
				sourceFields.getFirst().getName(),
				targetFields.getFirst().getName()
		);
	}

	public record EntityMappingInfo(
			String tableName,
			String discriminatorColumn,
			Object discriminatorValue,
			Map<String, JoinTableMappingInfo> joinTablesByPropertyNames
	)
	{
	}

	public record JoinTableMappingInfo(
			String tableName,
			String sourceColumnName,
			String targetColumnName
	)
	{
	}
}
