/*
 * Application runner that seeds an empty database in one transaction once the context has started.
 * It adds the first user unless a user with the configured username already exists. It also saves
 * one MeasurementUnit per default project unit unless a plain MeasurementUnit is already stored.
 * Running it again on a filled database changes nothing.
 */
package com.garlania;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.auth.UserStatus;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.service.business.project_units.DefaultProjectUnitsGenerator;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.repository.persistable.MeasurementUnitsRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The first data of an empty database: the server administrator of the settings alx.first-user.*
 * (the Open API needs a user with an API key) and the standard measurement units, which belong to
 * no project. Data that is there already is kept.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class FirstData implements ApplicationRunner {

	private final UserRepository userRepository;
	private final MeasurementUnitsRepository measurementUnitsRepository;
	private final PasswordEncoder passwordEncoder;

	@Value("${alx.first-user.username}")
	private String username;

	@Value("${alx.first-user.password}")
	private String password;

	@Value("${alx.first-user.api-key}")
	private String apiKey;

	@Override
	@Transactional
	public void run(ApplicationArguments args) {
		if (userRepository.findByUsername(username).isEmpty()) {
			User admin = new User();
			admin.setUsername(username);
			// The username doubles as the email address.
			admin.setEmail(username);
			// Only the encoded password is stored.
			admin.setPassword(passwordEncoder.encode(password));
			admin.setApiKey(apiKey);
			admin.setGroup(UserGroup.ServerAdmin);
			admin.setStatus(UserStatus.Active);
			admin.setSettings(UserSettings.DEFAULT);
			// License info built from an empty builder, with no fields set.
			admin.setLicenseInfo(LicenseKeyInfo.builder().build());
			userRepository.save(admin);
			log.info("Created the server administrator {}", username);
		}
		// The check u.getClass() == MeasurementUnit.class counts only exact instances, so stored
		// subclasses of MeasurementUnit do not stop the seeding.
		if (measurementUnitsRepository.findAll().stream().noneMatch(u -> u.getClass() == MeasurementUnit.class)) {
			List<ProjectUnit> units = new ArrayList<>();
			// The generator fills the list; the rule list and the id 0L are passed in but not read
			// afterwards.
			DefaultProjectUnitsGenerator.generateDefaultUnits(units, new ArrayList<MeasurementUnitsConversionRuleGlobal>(), 0L);
			// Only the name and unit type of each generated project unit are kept in the new
			// MeasurementUnit.
			measurementUnitsRepository.saveAll(units.stream()
					.map(u -> new MeasurementUnit(u.getName(), u.getUnitType()))
					.toList());
			log.info("Created {} standard measurement units", units.size());
		}
	}
}
