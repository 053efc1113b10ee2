package com.garlania;

import org.eclipse.persistence.platform.database.PostgreSQLPlatform;

/**
 * PostgreSQL as EclipseLink's target database, with stored procedure queries sent in the JDBC
 * call escape. EclipseLink's own platform writes {@code CALL name(...)}, which PostgreSQL accepts
 * only for procedures; the functions of schema.sql are functions, some returning rows and some an
 * OUT value. The driver turns {@code {call name(...)}} into a select of the function and hands
 * back both kinds of result.
 */
public class PostgreSQLFunctionsPlatform extends PostgreSQLPlatform {

	private static final long serialVersionUID = 1L;

	@Override
	public String getProcedureCallHeader() {
		return "{call ";
	}

	@Override
	public String getProcedureCallTail() {
		return "}";
	}
}
