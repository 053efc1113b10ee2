package com.garlania.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.AppTestBase;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.repository.persistable.PersistableRepositoryProvider;
import com.garlania.service.repository.scenario.ScenarioRepository;

/**
 * Scenario objects saved and read back through the repositories of 010_repository.
 */
class PersistableRepositoryTest extends AppTestBase {

	@Autowired
	private ScenarioRepository scenarioRepository;

	@Autowired
	private PersistableRepositoryProvider persistableRepositoryProvider;

	@Autowired
	private TransactionTemplate transactionTemplate;

	@Test
	void savesAndReadsAProductOfAScenario() {
		Long scenarioId = transactionTemplate.execute(status -> {
			Scenario scenario = new Scenario();
			scenario.setName("repository test");
			// every stored scenario has a type (the administration's process list reads it)
			scenario.setType(ScenarioType.NO);
			scenario = scenarioRepository.save(scenario);
			Product product = new Product(scenario);
			product.setName("Flour");
			persistableRepositoryProvider.getRepository(Product.class).save(product);
			return scenario.getId();
		});
		List<Product> products = transactionTemplate.execute(status -> persistableRepositoryProvider
				.getRepository(Product.class).findByScenarioId(scenarioId, null, null));
		assertThat(products).extracting(Product::getName).containsExactly("Flour");
	}
}
