/*
 * Empty abstract base for command parameter objects; `@SuperBuilder` lets subclass builders
 * inherit a common builder.
 */
package com.garlania.service.business.command.custom_params;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class CustomParams {

}
