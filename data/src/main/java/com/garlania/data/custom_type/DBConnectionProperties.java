package com.garlania.data.custom_type;

import java.io.Serializable;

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
public class DBConnectionProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private DBType dbType;
	private String host;
	private Integer port;
	private String databaseName;
	private String userName;
	private String password;
}
