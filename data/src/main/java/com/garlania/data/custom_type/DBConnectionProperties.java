/*
 * Settings holder whose accessors, equals, hashCode, toString and both constructors come from
 * Lombok; because it is Serializable, it can be kept as a serialized parameter value.
 */
package com.garlania.data.custom_type;

import java.io.Serializable;

import com.garlania.data.IDBConnectionProperties;
import com.garlania.data.external_table.DBType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection settings of an external database, used for database import/export and as a
 * custom type parameter value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBConnectionProperties implements IDBConnectionProperties, Serializable {

	/**
	 * Fixed version id that is checked when a stored serialized copy is read back.
	 */
	private static final long serialVersionUID = 1L;

	private DBType dbType;
	private String address;
	private String name;
	private String login;
	private String password;
	private boolean windowsAuthentication;
}
