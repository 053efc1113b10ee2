/*
 * Entity that links one user, one accessible object of any class and an access rule stored by
 * name.
 */
package com.garlania.data.auth;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.eclipse.persistence.annotations.VariableOneToOne;

/**
 * Access rule of one user for one object.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class CustomAccessRule {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The variable one-to-one writes the target's class to ACCESSIBLE_TYPE and its id as the key,
	 * so targets in different tables share this column pair.
	 */
	@VariableOneToOne(targetInterface = IAccessible.class,
			discriminatorColumn = @DiscriminatorColumn(name = "ACCESSIBLE_TYPE"))
	private IAccessible accessible;

	@ManyToOne
	private User user;

	/**
	 * Stored by name, so reordering the AccessRule constants does not change saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private AccessRule accessRule;
}
