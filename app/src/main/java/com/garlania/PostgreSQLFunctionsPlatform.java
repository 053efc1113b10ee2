package com.garlania;

import org.eclipse.persistence.platform.database.PostgreSQLPlatform;

/**
 * PostgreSQL as EclipseLink's target database, with stored procedure queries read from the rows
 * of a database function. EclipseLink's own platform writes {@code CALL name(...)}, which
 * PostgreSQL accepts only for procedures, and procedures return no rows; the functions of
 * schema.sql that the repositories call as stored procedures return sets of rows.
 */
public class PostgreSQLFunctionsPlatform extends PostgreSQLPlatform {

	private static final long serialVersionUID = 1L;

	@Override
	public String getProcedureCallHeader() {
		return "SELECT * FROM ";
	}
}
