/*
 * Runs as an EclipseLink session customizer after the descriptors are built. It scans every
 * descriptor and registers each non-aggregate IPersistable entity, by its alias, as a class
 * indicator on the wrapper's variable one-to-one mapping.
 */
package com.garlania.data;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.mappings.VariableOneToOneMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Gives the reference of a {@link PersistableWrapper} (a scenario object of any class) a type value
 * for every entity class of scenario objects: its entity name. EclipseLink itself names only the
 * entities that list {@link IPersistable} among their own interfaces, so a reference to any other
 * scenario object (they inherit the interface) was written without a type and read back as null
 * once the object had left the cache (a variable parameter lost its object after a restart). Entity
 * names longer than the type column are left out.
 */
public class PersistableWrapperCustomizer implements SessionCustomizer {

	@Override
	public void customize(Session session) {
		ClassDescriptor wrapper = session.getDescriptor(PersistableWrapper.class);
		// Returns quietly when the wrapper entity or its persistable mapping is missing, so other
		// sessions are left unaffected.
		if (wrapper == null || !(wrapper.getMappingForAttributeName("persistable") instanceof VariableOneToOneMapping mapping)) {
			return;
		}
		// A length of zero or less is treated as no limit on the alias length.
		int length = mapping.getTypeField().getLength();
		for (ClassDescriptor descriptor : session.getDescriptors().values()) {
			Class<?> cls = descriptor.getJavaClass();
			String name = descriptor.getAlias();
			if (IPersistable.class.isAssignableFrom(cls) && !descriptor.isAggregateDescriptor() && name != null
					&& (length <= 0 || name.length() <= length) && !mapping.getTypeIndicatorTranslation().containsKey(cls)) {
				mapping.addClassIndicator(cls, name);
			}
		}
	}
}
