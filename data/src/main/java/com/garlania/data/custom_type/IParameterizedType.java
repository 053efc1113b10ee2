package com.garlania.data.custom_type;

/**
 * A custom type class whose behaviour is set by {@link Parameter} fields.
 */
public interface IParameterizedType {
}
