/*
 * Maps a user account with profile fields, a role, a status and two converted columns for settings
 * and licence. ownedProjects, ownedScenarios and currentProject are read sides mapped by the other
 * entity, while accessibleProjects owns the PROJECT_USERS join table. The wrapper returned by
 * getAccessibleProjects and Project's setters keep both sides of these relations in step in
 * memory. Confirmation codes belong to the user through their own join tables and are removed with
 * it.
 */
package com.garlania.data.auth;

import com.garlania.data.Project;
import com.garlania.data.confirmation_code.ConfirmationCode;
import com.garlania.data.converter.LicenseKeyInfoConverter;
import com.garlania.data.converter.UserSettingsConverter;
import com.garlania.data.scenario.Scenario;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A user account. The table is USERS, because USER is reserved in PostgreSQL; JPQL uses the
 * entity name User.
 */
@Entity
@Table(name = "USERS")
@Getter
@Setter
@NoArgsConstructor
public class User {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Unique, so a username identifies at most one account.
	 */
	@Column(unique = true)
	private String username;

	private String email;

	private String password;

	@Column(unique = true)
	private String apiKey;

	private String firstName;
	private String lastName;
	private String phone;
	private String country;
	private String organization;
	private String professionalField;
	private String jobTitle;
	private String referralSource;
	private String operatingSystem;
	private int feedbackRating;

	/** Field name used by queries; the accessors are getGroup/setGroup. */
	@Enumerated(EnumType.STRING)
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private UserGroup usergroup;

	@Enumerated(EnumType.STRING)
	private UserStatus status;

	/**
	 * UserSettingsConverter writes the whole settings object into a single TEXT column.
	 */
	@Convert(converter = UserSettingsConverter.class)
	@Column(columnDefinition = "TEXT")
	private UserSettings settings;

	@Convert(converter = LicenseKeyInfoConverter.class)
	@Column(columnDefinition = "TEXT")
	private LicenseKeyInfo licenseKeyInfo;

	/**
	 * Read side of Project.ownerUser; Project.setOwnerUser keeps this list up to date.
	 */
	@OneToMany(mappedBy = "ownerUser")
	private List<Project> ownedProjects = new ArrayList<>();

	/**
	 * Read side of the owner field of Scenario.
	 */
	@OneToMany(mappedBy = "ownerUser")
	private List<Scenario> ownedScenarios = new ArrayList<>();

	/** The project the user has open. */
	@OneToOne(mappedBy = "currentUser")
	private Project currentProject;

	/** Projects shared with the user; the services change access through this side. */
	@ManyToMany
	@JoinTable(name = "PROJECT_USERS", joinColumns = @JoinColumn(name = "AUTHORIZEDUSERS_ID"),
			inverseJoinColumns = @JoinColumn(name = "ACCESSIBLEPROJECTS_ID"))
	private List<Project> accessibleProjects = new ArrayList<>();

	/**
	 * Cascade with orphan removal: removing a code from the list deletes it, and codes are deleted
	 * together with the user.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "USERS_EMAILCONFIRMATIONCODES")
	private List<ConfirmationCode> emailConfirmationCodes = new ArrayList<>();

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "USERS_RESETPASSWORDCONFIRMATIONCODES")
	private List<ConfirmationCode> resetPasswordConfirmationCodes = new ArrayList<>();

	/**
	 * Projects shared with the user. Adding and removing through the returned list keeps the
	 * projects' lists of authorized users in step (the shared cache holds both sides of the
	 * relation).
	 */
	public List<Project> getAccessibleProjects() {
		// The wrapper reads and writes the backing list directly. set is not overridden, so
		// replacing an element throws UnsupportedOperationException. add(Project) ends in add(int,
		// Project), and clear and iterator removal end in remove(int), so they also update the
		// project side.
		return new AbstractList<>() {
			@Override
			public Project get(int index) {
				return accessibleProjects.get(index);
			}

			@Override
			public int size() {
				return accessibleProjects.size();
			}

			@Override
			public void add(int index, Project project) {
				accessibleProjects.add(index, project);
				// The contains check keeps a project from listing the same user twice when the
				// user adds it again.
				if (!project.getAuthorizedUsers().contains(User.this)) {
					project.getAuthorizedUsers().add(User.this);
				}
			}

			@Override
			public Project remove(int index) {
				Project project = accessibleProjects.remove(index);
				// Removes one occurrence of this user from the project's list of authorized users.
				project.getAuthorizedUsers().remove(User.this);
				return project;
			}
		};
	}

	public UserGroup getGroup() {
		// Exposes the usergroup field under the name group.
		return usergroup;
	}

	public void setGroup(UserGroup group) {
		this.usergroup = group;
	}

	public LicenseKeyInfo getLicenseInfo() {
		// These methods sit alongside Lombok's getLicenseKeyInfo and setLicenseKeyInfo and read
		// the same field.
		return licenseKeyInfo;
	}

	public void setLicenseInfo(LicenseKeyInfo licenseInfo) {
		this.licenseKeyInfo = licenseInfo;
	}

	/**
	 * @return the id of the project the user works in, as kept in the settings
	 */
	public Long getCurrentProjectId() {
		// The value comes from the settings, not from currentProject, which is a separate field;
		// the result is null when there are no settings.
		return settings != null ? settings.getCurrentProjectId() : null;
	}

	/**
	 * @return first and last name, separated by a space, leaving out missing parts
	 */
	public String getFullName() {
		// Example: first name "X" with a blank last name gives "X"; with both missing the result
		// is an empty string.
		return Stream.of(firstName, lastName)
				.filter(s -> s != null && !s.isBlank())
				.collect(Collectors.joining(" "));
	}

	public ConfirmationCode getActiveEmailConfirmationCode() {
		return active(emailConfirmationCodes);
	}

	public ConfirmationCode getActiveResetPasswordConfirmationCode() {
		return active(resetPasswordConfirmationCodes);
	}

	public void addActiveEmailConfirmationCode(ConfirmationCode code) {
		// Appends without deactivating older codes; active() then picks the last active code.
		emailConfirmationCodes.add(code);
	}

	public void addActiveResetPasswordConfirmationCode(ConfirmationCode code) {
		resetPasswordConfirmationCodes.add(code);
	}

	/**
	 * @return true when one of the email confirmation codes was confirmed
	 */
	public boolean isEmailConfirmedByCode() {
		// True if any code, active or not, was confirmed.
		return emailConfirmationCodes.stream().anyMatch(ConfirmationCode::isConfirmed);
	}

	private static ConfirmationCode active(List<ConfirmationCode> codes) {
		// reduce keeps the last element that passes the filter, so with several active codes the
		// one added last wins; with none the result is null.
		return codes.stream().filter(ConfirmationCode::isActive).reduce((a, b) -> b).orElse(null);
	}

	@Override
	public String toString() {
		// Shows only the id and the username, leaving the password, API key and licence out of the
		// text.
		return "User[" + id + ", " + username + "]";
	}
}
