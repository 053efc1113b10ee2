/*
 * Starts the program in the Pro edition, with its user extensions folder pointing at a folder that
 * the class initializer fills with a freshly compiled jar. The licence tests check that activation
 * by key and by licence server are both refused and that no key or valid licence is left on the
 * admin user. They also check the Open API licence calls. The extension tests check that ext.Alarm
 * is found in the folder and that disabling it survives into a newly built ExtensionManager; that
 * test restores the choice afterwards, because the stored choices are shared by every test in the
 * JVM.
 */
package com.garlania.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

import com.garlania.AppTestBase;
import com.garlania.data.project.ExtensionClass;
import com.garlania.data.simulation.event.IEventType;
import com.garlania.service.api.license.ApiLicenseKey;
import com.garlania.service.api.license.ApiLicenseServerSettings;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.extension.ExtensionManager;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.services.ExtensionService;
import com.garlania.service.services.license.LicenseService;

/**
 * The Pro edition: licence activation reaches the licence library's stand-in and is refused; user
 * extensions are read from the extensions folder.
 */
@TestPropertySource(properties = { "alx.edition=PRO", "alx.extensions.userExtensionsDir=" + ProEditionTest.EXTENSIONS })
class ProEditionTest extends AppTestBase {

	// A compile-time constant, since it is also used inside the TestPropertySource annotation.
	static final String EXTENSIONS = "target/pro-edition-extensions";
	private static final String ADMIN = "admin@localhost";

	static {
		// Writes the jar when the class is initialized, before any test instance exists.
		writeExtensionJar();
	}

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ExtensionService extensionService;

	@Autowired
	private ExtensionManager extensionManager;

	@Autowired
	private BusinessConfiguration businessConfiguration;

	@Autowired
	private ApplicationEventPublisher eventPublisher;

	@Test
	void refusesAnActivationKeyAsInvalid() {
		var response = licenseService.activateWithLicenseKey(new ApiLicenseKey("0123-4567-89AB-CDEF"), ADMIN, Locale.ENGLISH);
		assertThat(response.isSuccessful()).isFalse();
		assertThat(response.getMessage()).isEqualTo("The key is invalid.");
		// A refused key must not be stored on the admin user.
		assertThat(userRepository.findByUsername(ADMIN).orElseThrow().getLicenseInfo().getKey()).isNull();
	}

	@Test
	void refusesALicenceFromTheLicenceServer() {
		// Port 1 on the local host, where the test expects no licence server to answer.
		var response = licenseService.activateWithLicenseServer(new ApiLicenseServerSettings("127.0.0.1", 1), ADMIN, Locale.ENGLISH);
		assertThat(response.isSuccessful()).isFalse();
		assertThat(response.getMessage()).isEqualTo("Unable to connect to the license server.");
		assertThat(licenseService.hasValidLicense(ADMIN)).isFalse();
	}

	@Test
	void theOpenApiLicenceCallsStayRefused() {
		var admin = userRepository.findByUsername(ADMIN).orElseThrow();
		// Only the server and port change in the copied settings. The user is saved so that the
		// Open API call, which runs outside this method, sees them.
		admin.setSettings(admin.getSettings().toBuilder().licenseServer("127.0.0.1").licenseServerPort(1).build());
		userRepository.save(admin);
		var picked = open(HttpMethod.POST, "/open/user/license/pick", null, String.class);
		// The refusal comes back as HTTP 200 with success false in the body, whereas drop answers
		// 403.
		assertThat(picked.getStatusCode().value()).isEqualTo(200);
		assertThat(picked.getBody()).contains("\"success\":false", "Unable to connect to the license server.");
		assertThat(open(HttpMethod.POST, "/open/user/license/drop", null, String.class).getStatusCode().value()).isEqualTo(403);
	}

	@Test
	void readsTheUserExtensionsFolder() {
		assertThat(extensionService.getExtensionClasses()).extracting(c -> c.getClsName()).containsExactly("ext.Alarm");
	}

	/**
	 * A class disabled and applied stays disabled for the manager of the next start. apply(true):
	 * this server's workspace hands out no type registry for apply(false) to update.
	 */
	@Test
	void keepsAnAppliedChoiceOverARestart() {
		// The folder holds one extension class, so index 0 is ext.Alarm.
		ExtensionClass alarm = extensionManager.getMergedExtensionClasses().get(0);
		alarm.setEnabled(false);
		extensionManager.apply(true);
		try {
			// A new manager on the same folder reads the stored choice back rather than sharing
			// this one's state.
			assertThat(new ExtensionManager(EXTENSIONS, businessConfiguration, eventPublisher).getExtensionClasses())
					.extracting(c -> c.getClsName(), c -> c.isEnabled()).containsExactly(tuple("ext.Alarm", false));
		} finally {
			// Re-enables the class and applies it, so that later tests in the same JVM see
			// ext.Alarm enabled.
			alarm.setEnabled(true);
			extensionManager.apply(true);
		}
	}

	/** A jar with one event type, compiled against the program's interface. */
	private static void writeExtensionJar() {
		try {
			Path sources = Files.createTempDirectory("extension-src");
			Path source = sources.resolve("ext/Alarm.java");
			Files.createDirectories(source.getParent());
			Files.writeString(source, "package ext; public class Alarm implements " + IEventType.class.getName()
					+ " { public void action() { } }");
			// The classpath is the location (jar or folder) that holds IEventType, so the source
			// compiles against the program's interface.
			String classpath = new File(IEventType.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d",
					sources.toString(), source.toString());
			// The compiler returns 0 only on success.
			assertThat(result).isZero();
			Files.createDirectories(Path.of(EXTENSIONS));
			try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Path.of(EXTENSIONS, "alarm.jar")))) {
				jar.putNextEntry(new JarEntry("ext/Alarm.class"));
				Files.copy(sources.resolve("ext/Alarm.class"), (OutputStream) jar);
				jar.closeEntry();
			}
		} catch (IOException | java.net.URISyntaxException e) {
			// A static initializer cannot throw checked exceptions, so they are wrapped.
			throw new IllegalStateException(e);
		}
	}
}
