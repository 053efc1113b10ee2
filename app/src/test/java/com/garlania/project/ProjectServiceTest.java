/*
 * Tests project management in two ways: directly through ProjectService, ProjectManager and the
 * repository, and over HTTP through the Open API project endpoints using the inherited open
 * helper. Most tests take their own users and projects from ProjectFixture, so owners and grants
 * do not leak between tests. The Open API tests act as ADMIN and so share that user's open
 * project. For that reason they close whatever they open, because a close with nothing open is
 * expected to fail with CONFLICT.
 */
package com.garlania.project;

import static com.garlania.project.ProjectFixture.ADMIN;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.garlania.AppTestBase;
import com.garlania.data.auth.User;
import com.garlania.service.api.project.ApiProjectAccessModelEntry;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.api.user.ApiUser;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ProjectRepository;
import com.garlania.service.services.IconService;
import com.garlania.service.services.ProjectDeletionRecoveryService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.UnitService;

/**
 * Projects: ProjectService and the Open API /open/project.
 */
@Import(ProjectFixture.class)
class ProjectServiceTest extends AppTestBase {

	/**
	 * Supplies the users and projects. Each call to user() is used here as a different person,
	 * which the tests about non-owners and grants depend on.
	 */
	@Autowired
	private ProjectFixture fixture;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private IconService iconService;

	@Autowired
	private UnitService unitService;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectRepository projectRepository;

	@Autowired
	private ProjectDeletionRecoveryService recoveryService;

	@Test
	void addCreatesTheProjectWithDefaultIconsAndUnits() {
		User owner = fixture.user();
		// The project is created with the owner's username, and the asserts check that the
		// project's icons and units exist straight after creation, with no further call.
		ApiProjectResponse project = fixture.project(owner.getUsername());

		assertThat(project.ownerUserId).isEqualTo(owner.getId());
		assertThat(iconService.getIcons(project.id)).isNotEmpty();
		assertThat(unitService.getProjectUnits(project.id)).isNotEmpty();
	}

	@Test
	void theOwnerRenamesAndOthersCannot() {
		User owner = fixture.user();
		ApiProjectResponse project = fixture.project(owner.getUsername());

		assertThat(projectService.updateProjectName(project.id, "renamed " + project.name, owner.getUsername()).name)
				.isEqualTo("renamed " + project.name);
		// A user who is not the owner gets ElementNotFoundException rather than an access error. A
		// change in that exception type would break this expectation.
		assertThatThrownBy(() -> projectService.updateProjectName(project.id, "x", fixture.user().getUsername()))
				.isInstanceOf(ManagerException.ElementNotFoundException.class);
	}

	@Test
	void aNewOwnerTakesOverAndThePreviousOneKeepsAccess() {
		User owner = fixture.user();
		User next = fixture.user();
		ApiProjectResponse project = fixture.project(owner.getUsername());

		assertThat(projectService.updateProjectOwner(project.id, next.getId()).ownerUserId).isEqualTo(next.getId());
		// Ownership moves to next, but the old owner still finds the project among permitted
		// projects, so a change of owner does not revoke access.
		assertThat(projectService.getPermittedProjects(owner.getUsername())).extracting(p -> p.id).contains(project.id);
	}

	@Test
	void grantedAccessListsTheProjectUntilRevoked() {
		User owner = fixture.user();
		User other = fixture.user();
		ApiProjectResponse project = fixture.project(owner.getUsername());

		projectService.authorizeAccess(project.id, other.getId(), true, owner.getUsername());
		assertThat(projectService.getPermittedProjects(other.getUsername())).extracting(p -> p.id).containsExactly(project.id);
		assertThat(projectService.getAuthorizedUsers(project.id)).extracting(ApiUser::getId).contains(other.getId());
		// The access model, read as ADMIN and narrowed to this project, lists only the granted
		// user. The owner's own access is not an entry in it.
		assertThat(projectService.getAccessModel(ADMIN)).filteredOn(e -> project.id.equals(e.getProjectId()))
				.extracting(ApiProjectAccessModelEntry::getUserId).containsExactly(other.getId());
		// A second grant of the same access is refused with ConflictException, not ignored.
		assertThatThrownBy(() -> projectService.authorizeAccess(project.id, other.getId(), true, owner.getUsername()))
				.isInstanceOf(ManagerException.ConflictException.class);

		// Passing false revokes the grant. All three views (permitted projects, authorized users
		// and access model) must drop the user.
		projectService.authorizeAccess(project.id, other.getId(), false, owner.getUsername());
		assertThat(projectService.getPermittedProjects(other.getUsername())).isEmpty();
		assertThat(projectService.getAuthorizedUsers(project.id)).extracting(ApiUser::getId).doesNotContain(other.getId());
		assertThat(projectService.getAccessModel(ADMIN)).filteredOn(e -> project.id.equals(e.getProjectId())).isEmpty();
	}

	@Test
	void openApiListsOpensByIdAndByNameAndCloses() {
		ApiProjectResponse project = fixture.project(ADMIN);

		assertThat(open(HttpMethod.GET, "/open/project/list", null, ApiProjectResponse[].class).getBody())
				.extracting(p -> p.id).contains(project.id);
		// Opening sets currentUserId in the response, and the close response carries a null
		// currentUserId. This is how the test tells open from closed.
		assertThat(open(HttpMethod.GET, "/open/project/open?projectId=" + project.id, null, ApiProjectResponse.class)
				.getBody().currentUserId).isNotNull();
		assertThat(open(HttpMethod.GET, "/open/project/close", null, ApiProjectResponse.class).getBody().currentUserId)
				.isNull();
		assertThat(open(HttpMethod.GET, "/open/project/open-by-name?fullMatch=true&projectName=" + project.name, null,
				ApiProjectResponse.class).getBody().id).isEqualTo(project.id);
		// The project is closed between the two by-name opens, so each open starts with nothing
		// open.
		open(HttpMethod.GET, "/open/project/close", null, ApiProjectResponse.class);
		// substring(3) drops the first three characters, so with fullMatch=false a name such as
		// "abcdef" is sought as "def" and must still resolve to the same project.
		assertThat(open(HttpMethod.GET, "/open/project/open-by-name?fullMatch=false&projectName=" + project.name.substring(3),
				null, ApiProjectResponse.class).getBody().id).isEqualTo(project.id);
		// Leaves nothing open for ADMIN when the test ends.
		open(HttpMethod.GET, "/open/project/close", null, ApiProjectResponse.class);
	}

	@Test
	void openApiRefusesUnknownProjectsAndClosingWithNothingOpen() {
		// An unknown id is answered with UNAUTHORIZED, while an unknown name below gives
		// NOT_FOUND. The two lookups report a miss differently.
		assertThat(open(HttpMethod.GET, "/open/project/open?projectId=-1", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.UNAUTHORIZED);
		assertThat(open(HttpMethod.GET, "/open/project/open-by-name?fullMatch=true&projectName=no such project", null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// Closing with no project open gives CONFLICT, which assumes no earlier ADMIN test left a
		// project open.
		assertThat(open(HttpMethod.GET, "/open/project/close", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.CONFLICT);
	}

	@Test
	void removeDeletesAClosedProjectAndRefusesAnOpenOne() {
		User owner = fixture.user();
		ApiProjectResponse project = fixture.project(owner.getUsername());
		// The project is opened first so the first remove meets an open project.
		projectService.openProject(project.id, owner.getUsername(), Locale.ENGLISH);

		assertThatThrownBy(() -> projectService.remove(project.id, owner.getUsername(), Locale.ENGLISH))
				.isInstanceOf(ManagerException.ConflictException.class);
		// Only after closing does remove succeed. The repository lookup then confirms the row is
		// gone, not just hidden.
		projectService.closeCurrentProject(owner.getUsername());
		assertThat(projectService.remove(project.id, owner.getUsername(), Locale.ENGLISH)).isTrue();
		assertThat(projectRepository.findById(project.id)).isEmpty();
	}

	@Test
	void recoveryAtStartFinishesASoftDeletedProject() throws InterruptedException {
		ApiProjectResponse project = fixture.project(fixture.user().getUsername());
		// A scenario is added so the project has dependent data for the recovery to delete.
		fixture.scenario(project.id, ADMIN);
		// Once the project is flagged deleted it no longer appears among ADMIN's permitted
		// projects, even though the row still exists.
		projectManager.setProjectDeleted(project.id, true);
		assertThat(projectService.getPermittedProjects(ADMIN)).extracting(p -> p.id).doesNotContain(project.id);

		// The start-up runner is invoked directly with empty arguments. Its removal may complete
		// after run returns, hence the poll that follows.
		recoveryService.run(new DefaultApplicationArguments());
		// Checks up to 100 times, 100 ms apart (about 10 seconds in all), and stops as soon as the
		// row has disappeared.
		for (int i = 0; i < 100 && projectRepository.findById(project.id).isPresent(); i++) {
			Thread.sleep(100);
		}
		assertThat(projectRepository.findById(project.id)).isEmpty();
	}
}
