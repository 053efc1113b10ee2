/*
 * Checks the product information that users see, calling the injected services directly rather
 * than over HTTP. It covers the update check against the build version, the single survey banner a
 * new user gets and how reading and deactivating it removes it, the support and feature-request
 * forms, the availability of outside services, and the list of extension classes. Tests that need
 * a user register a fresh one through Users, so banner and support state never carries over
 * between tests.
 */
package com.garlania.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;

import com.garlania.AppTestBase;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.availability.ApiServiceAvailability.ConnectionStatus;
import com.garlania.service.api.banner.ApiBannerRequest;
import com.garlania.service.api.banner.ApiBannerType;
import com.garlania.service.api.banner.properties.ApiBannerVisualStyle;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.BannerService;
import com.garlania.service.services.ExtensionService;
import com.garlania.service.services.ExternalServicesAvailabilityService;
import com.garlania.service.services.ProductUpdatesService;
import com.garlania.service.services.SupportService;
import com.garlania.service.services.updates.UpdateService;

/**
 * Product information: updates and banners from the update descriptor of the stand-in server,
 * support forms, outside-service availability, extensions.
 */
class ProductInformationTest extends AppTestBase {

	@Autowired
	private Users users;

	@Autowired
	private BuildProperties buildProperties;

	@Autowired
	private ProductUpdatesService productUpdatesService;

	@Autowired
	private UpdateService updateService;

	@Autowired
	private BannerService bannerService;

	@Autowired
	private SupportService supportService;

	@Autowired
	private ExternalServicesAvailabilityService availabilityService;

	@Autowired
	private ExtensionService extensionService;

	@Test
	void offersNoUpdateWhenTheDescriptorNamesTheRunningVersion() {
		// The descriptor served during tests names the same version as BuildProperties, so the
		// check reports the running version with a null newVersion, and nothing has been
		// downloaded for the administrator.
		var update = productUpdatesService.checkAndShowUpdate();
		assertThat(update.getCurrentVersion()).isEqualTo(buildProperties.getVersion());
		assertThat(update.getNewVersion()).isNull();
		assertThat(updateService.getDownloadedUpdates(Locale.ENGLISH, Users.ADMIN)).isEmpty();
	}

	@Test
	void showsTheDescriptorsSurveyToAUserUntilClosed() {
		String username = users.register();
		// A freshly registered user gets exactly one banner, a NOTIFY survey whose primary button
		// opens a URL ending in "/survey".
		var banners = bannerService.getBanners(username, Locale.ENGLISH);

		assertThat(banners).singleElement().satisfies(b -> {
			assertThat(b.getBannerType()).isEqualTo(ApiBannerType.NOTIFY);
			assertThat(b.getProperties().getTitle().get(ApiBannerVisualStyle.DEFAULT).getText()).isEqualTo("Tell us what you think");
			assertThat(b.getProperties().getPrimaryButton().getActionData().getUrl()).endsWith("/survey");
		});
		// setRead returns the updated banner, so its read flag can be checked without fetching the
		// list again.
		assertThat(bannerService.setRead(banners.get(0).getId(), true).getRead()).isTrue();
		// Deactivation is what removes the banner; after it, neither this user nor the
		// administrator is shown any banner.
		bannerService.setActive(new ApiBannerRequest(banners.get(0).getId(), false), false);
		assertThat(bannerService.getBanners(username, Locale.ENGLISH)).isEmpty();
		assertThat(bannerService.getBanners(Users.ADMIN, Locale.ENGLISH)).isEmpty();
	}

	@Test
	void refusesUnknownBanners() {
		// This id is valid Base64 but names no banner, so setRead fails with ManagerException; the
		// id on the next line fails earlier with IllegalArgumentException, so the two kinds of bad
		// id are told apart by exception type.
		String unknownId = java.util.Base64.getEncoder().encodeToString("-1|0|0|PLE|1".getBytes());
		assertThatThrownBy(() -> bannerService.setRead(unknownId, true)).isInstanceOf(ManagerException.class);
		assertThatThrownBy(() -> bannerService.setRead("bm8taWQ=", true)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void sendsTheSupportAndFeatureRequestForms() {
		String username = users.register();
		// The empty scenario list and the two null arguments are accepted; the test only requires
		// that neither form throws.
		supportService.getSupport("Ann Lee", "Acme", username, "How do I start?", List.of(), null, null,
				Locale.ENGLISH, username, "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0");
		supportService.sendFeatureRequest(username, "More charts", username, "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0");
		// The license text for a registered user always begins with this fixed prefix.
		assertThat(supportService.getLicenseEndText(username)).startsWith("License key expires: ");
	}

	@Test
	void supportRefusesAnUnknownScenarioAndTheDemoFormIsForTheSandbox() {
		String username = users.register();
		// A scenario number that is not known is refused, and the message names the value, here
		// "-5"; the demo request is not supported in this edition at all.
		assertThatThrownBy(() -> supportService.getSupport("Ann Lee", "Acme", username, "?", List.of(-5), null, null,
				Locale.ENGLISH, username, "curl")).hasMessageContaining("-5");
		assertThatThrownBy(() -> supportService.requestDemo(username)).isInstanceOf(UnsupportedOperationException.class);
	}

	@Test
	void reachesEveryOutsideServiceOfTheEdition() {
		// With false, the edition lists exactly these five services in this order; with true,
		// every service must report ESTABLISHED, so each outside service has to answer while the
		// tests run.
		assertThat(availabilityService.getServicesAvailability(false))
				.extracting(s -> s.getName())
				.containsExactly(Messages.ExternalServices_Tiles, Messages.ExternalServices_Routes,
						Messages.ExternalServices_Geosearch, Messages.ExternalServices_NewRelease,
						Messages.ExternalServices_DocumentationFeedback);
		assertThat(availabilityService.getServicesAvailability(true))
				.allSatisfy(s -> assertThat(s.getConnectionStatus()).isEqualTo(ConnectionStatus.ESTABLISHED));
	}

	@Test
	void pleReadsNoUserExtensions() {
		// The extension service returns no classes, so no user extension is loaded.
		assertThat(extensionService.getExtensionClasses()).isEmpty();
	}
}
