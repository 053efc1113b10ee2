package com.garlania.service.business.validation;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.util.IStatus;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.validation.indicator.RCFieldIndicator;
import com.garlania.service.business.validation.indicator.RCIndicator;

import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * A specific ValidationRun for an IExperimentData.
 */
public class RCValidationRun<T extends IExperimentData> extends AValidationRun {
	
	protected final T rc;
	
	/**
	 * @param rc
	 * @param businessConfiguration
	 */
	public RCValidationRun(T rc, BusinessConfiguration businessConfiguration) {
		// A null rc throws a NullPointerException here, before the field is set, because the
		// scenario is read from it first.
		super(rc.getScenario(), businessConfiguration);
		this.rc = rc;
	}

	@Override
	protected boolean isAppliable(AValidationEntry e) {
		// Entries are matched against this rc, not only against the scenario shared with the base
		// run.
		return e.whenValidateRcIsForRC(rc);
	}

	
	/**
	 * Validate the current RC.<br>
	 * 1 - The rules pattern is: take an entry then apply the rule
	 * 2 - the field validation depends on the business configuration (PLE or not)
	 *
	 * @param propertyNamesToValidate The name of the properties that should be validated.
	 * If null or empty then all should be validated.
	 */
	public void validate(List<String> propertyNamesToValidate){
		//RC Class
		getClassEntries(rc.getClass()).forEach(e->processRCStatus(e.getRule().apply(rc.getScenario(), rc)));		
		//RC fields
		getFieldEntries(rc.getClass())
		.stream()
		.filter(entry -> propertyNamesToValidate == null || propertyNamesToValidate.isEmpty() || propertyNamesToValidate.contains(entry.getPropertyName()))
		.forEach(e-> processRCFieldStatus(
				e.getRule().apply(rc.getScenario(), rc, e.getPropertyName(), PropertyUtil.getPropertyValue(rc, e.getPropertyName()), businessConfiguration.isPLE()),
				e.getPropertyName()));
		//RC non emptyness fields
		this.validateRCFields();
		//RC custom type for display
		this.validateRCCustomTypes();
		//Variation Class
		switch (rc.getType()) {
			// COMPARISON falls through to VARIATION; both cast rc to IVariationExperiment, so an
			// rc of either type must implement it or a ClassCastException is thrown.
			case COMPARISON:
			// The propertyNamesToValidate filter does not reach variations; each variation is
			// always fully validated, and its field results are reported as class-level indicators
			// without a property name.
			case VARIATION:
				((IVariationExperiment)rc).getVariations().forEach(v->{
					//Variation Class
					getClassEntries(v.getClass()).forEach(e->processRCStatus(e.getRule().apply(rc.getScenario(), v)));				
					//Variation fields
					getFieldEntries(v.getClass()).forEach(e-> processRCStatus(
							e.getRule().apply(rc.getScenario(), v, e.getPropertyName(), PropertyUtil.getPropertyValue(v, e.getPropertyName()), businessConfiguration.isPLE())));					
				});
				break;
			default:
				break;
		}
	}
	
	/**
	 * Produce errors after validating the Custom Type fields.
	 * Custom Type fields are not annotated fields, they are getters part of the RC
	 * , providing a more deep/structured access to describe the resource 
	 * allowing them to be validated as recursively as any field.
	 */
	private void validateRCCustomTypes(){
		//RC custom type for display
		Arrays.stream(this.rc.getCTFieldNames())
		.forEach(fieldName ->
			validateCustomType(
					rc, 
					fieldName, 
					true, 
					s -> new RCFieldIndicator(
							rc.getScenario(), 
							rc, 
							fieldName, 
							s.getSeverity(), 
							s.getMessageCode(), 
							s.getSourceDescriptionProducer(), 
							this.handleRCPlaceholders(s, fieldName)
							)
					)
			);
	}
	
	/**
	 * Produce errors after validating all the fields of the current rc.
	 */
	private void validateRCFields(){
		// This empty-value check covers every reflected field and ignores propertyNamesToValidate,
		// so a partial validation can still report empty fields.
		ReflectionUtil.getFields(this.rc.getClass())
		.stream()
		.filter(this::isFieldValueShouldBeDefined)
		.forEach(field -> 
		processRCFieldStatus(
				getRule(ValidationFieldRuleEnum.EMPTY_VALUE_VALIDATION).apply(
						this.rc.getScenario(), 
						this.rc, 
						field.getName(), 
						ReflectionUtil.getFieldValue(field, this.rc), 
						this.businessConfiguration.isPLE()), 
						field.getName()));
	}

	/**
	 * <ul>
	 * <li> Return false if the field is &#64;Transient.
	 * <li> Return true if the field is a MeasurementUnit.
	 * <li> Return false if an EMPTY_VALUE_ALLOWED rule applies to the scenario type.
	 * <li> Return true otherwise.
	 * </ul>
	 * @param field
	 * @return
	 */
	private boolean isFieldValueShouldBeDefined(Field field) {
		// Transient is tested first, so a transient MeasurementUnit field is never checked.
		if(field.isAnnotationPresent(Transient.class)) {
			return false;
		}else if(field.getType().isAssignableFrom(MeasurementUnit.class)){
			// This also matches any field whose declared type is a supertype of MeasurementUnit,
			// and such fields are checked even when they carry EMPTY_VALUE_ALLOWED.
			return true;
		}else {
			// Only the first EMPTY_VALUE_ALLOWED annotation decides, whether or not its scenario
			// types match; later annotations are never read.
			for(ValidationField a : field.getAnnotationsByType(ValidationField.class)) {
				if(a.rule().name().equals(ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED.name())) {
					// An empty scenarioType array allows the empty value for every scenario type.
					boolean emptyValueAllowed = a.scenarioType().length==0 || Arrays.asList(a.scenarioType()).contains(this.rc.getScenario().getType());
					return !emptyValueAllowed;
				}
			}
		}
		// A field without EMPTY_VALUE_ALLOWED must hold a value.
		return true;
	}

	/**
	 * Add the status as a RCIndicator.
	 * @param status
	 */
	protected void processRCStatus(IStatus status) {
		// Arguments are turned into strings here, while field statuses go through placeholder
		// handling.
		processStatus(status, s->new RCIndicator(scenario, rc, s.getSourceDescriptionProducer(), s.getSeverity(), s.getMessageCode(), handleArgumentsAsStrings(s.getArgs())));
	}
	
	/**
	 * Add the status as a RCFieldIndicator.
	 * @param status
	 * @param propertyName
	 */
	protected void processRCFieldStatus(IStatus status, String propertyName) {
		processStatus(status, s->new RCFieldIndicator(scenario, rc, propertyName, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer(), this.handleRCPlaceholders(s, propertyName)));
	}

}
