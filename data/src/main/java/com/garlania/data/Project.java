/*
 * Maps a project entity and keeps both sides of its user relations consistent in memory.
 * setOwnerUser and setCurrentUser update the User objects as well as their own field, and
 * User.getAccessibleProjects does the same for authorizedUsers, so changes should go through these
 * methods rather than through the lists directly. createdAt is filled on the first persist.
 */
package com.garlania.data;

import com.garlania.data.auth.User;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrePersist;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * A project: the scenarios of a team (scenarios and units refer to it by projectId). It has an
 * owner, users it is shared with, and at most one user that has it open. Deleting first only marks
 * it deleted.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Project {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	/** Soft delete flag; accessors isDeleted/setDeleted. */
	private boolean isDeleted;

	private OffsetDateTime deletionDate;

	private OffsetDateTime lastViewedDate;

	private OffsetDateTime createdAt;

	@ManyToOne
	private User ownerUser;

	/** The user that has the project open. */
	@OneToOne
	private User currentUser;

	/** The users the project is shared with (read side of User.accessibleProjects). */
	@ManyToMany(mappedBy = "accessibleProjects")
	private List<User> authorizedUsers = new ArrayList<>();

	public Project(String name) {
		this.name = name;
	}

	@PrePersist
	void onCreate() {
		// Keeps a creation time that was set beforehand; otherwise stamps the current UTC time.
		if (createdAt == null) {
			createdAt = OffsetDateTime.now(ZoneOffset.UTC);
		}
	}

	/**
	 * Sets the owner and keeps the owners' lists of owned projects in step (the shared cache holds
	 * both sides of the relation).
	 */
	public void setOwnerUser(User user) {
		// Objects are compared by identity, so setting the same owner again leaves that owner's
		// list untouched.
		if (ownerUser != null && ownerUser != user) {
			ownerUser.getOwnedProjects().remove(this);
		}
		ownerUser = user;
		// The contains check stops a duplicate entry when the same owner is set again.
		if (user != null && !user.getOwnedProjects().contains(this)) {
			user.getOwnedProjects().add(this);
		}
	}

	/** Sets the user that has the project open and keeps that user's current project in step. */
	public void setCurrentUser(User user) {
		// Clears the old user's current project only if it still points to this project.
		if (currentUser != null && currentUser != user && currentUser.getCurrentProject() == this) {
			currentUser.setCurrentProject(null);
		}
		currentUser = user;
		if (user != null) {
			Project previous = user.getCurrentProject();
			// Detaches this user from its previous project, so a user has at most one open
			// project. The field is written directly to avoid recursing through setCurrentUser.
			if (previous != null && previous != this && previous.currentUser == user) {
				previous.currentUser = null;
			}
			user.setCurrentProject(this);
		}
	}

	public Long getOwnerUserId() {
		// Returns null when no owner is set.
		return ownerUser != null ? ownerUser.getId() : null;
	}

	public Long getCurrentUserId() {
		return currentUser != null ? currentUser.getId() : null;
	}
}
