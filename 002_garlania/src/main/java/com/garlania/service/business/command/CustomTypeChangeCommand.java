/*
 * Changes the custom type of a multi-customized object, where ctClass chooses which custom type
 * slot is read and written. init stores the current type as oldValue. The inherited execute and
 * undo call the overridden setValue, which writes the type and then fires a change event.
 */
package com.garlania.service.business.command;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;

import jakarta.persistence.EntityManager;

public class CustomTypeChangeCommand extends PropertyChangeCommand<IGenericMultiCustomizedObject, CustomType> {

	private final Class<?> ctClass;
	
	public CustomTypeChangeCommand(EntityManager entityManager, IGenericMultiCustomizedObject object,
			String propertyName, CustomType newValue, Class<?> ctClass) {
		super(entityManager, object, propertyName, newValue);
		this.ctClass = ctClass;
	}
	
	@Override
	public void init(){
		this.oldValue = getObject().getCustomType(this.ctClass);
	}
	
	@Override
	protected void setValue(CustomType valueOld, CustomType valueNew){
		getObject().setCustomType(valueNew, this.ctClass);
		// The event fires after the set, so listeners see the object already holding valueNew.
		fire(getObject(), getPropertyName(), valueOld, valueNew);
	}

	@Override
	public void processChanges() {
		super.processChanges();
	}

}
