/*
 * EclipseLink database platform for PostgreSQL that leaves foreign key constraints out of
 * generated DDL and rewrites stored procedure calls. The call header becomes "SELECT * FROM ", and
 * calls with an output parameter are rewritten again into the JDBC call escape.
 */
package com.garlania;

import org.eclipse.persistence.internal.databaseaccess.DatasourceCall;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.platform.database.PostgreSQLPlatform;
import org.eclipse.persistence.queries.StoredProcedureCall;

/**
 * PostgreSQL as EclipseLink's target database, with stored procedure queries sent to the database
 * functions of schema.sql. EclipseLink's own platform writes {@code CALL name(...)}, which
 * PostgreSQL accepts only for procedures: a call that reads rows becomes
 * {@code SELECT * FROM name(...)}, a call with an OUT parameter JDBC's call escape
 * {@code {call name(...)}}, which the driver turns into a select from the function.
 * <p>
 * EclipseLink creates no foreign key constraints: the program deletes scenario objects class by
 * class in no order of their references (an import that overwrites tables, the removal of a table's
 * rows) and clears or replaces the references afterwards, so a constraint would refuse the first of
 * those deletes. schema.sql drops the ones an earlier start had created.
 */
public class PostgreSQLFunctionsPlatform extends PostgreSQLPlatform {

	private static final long serialVersionUID = 1L;

	private static final String SELECT_FROM = "SELECT * FROM ";

	@Override
	public boolean supportsForeignKeyConstraints() {
		// Returning false makes EclipseLink's DDL generation emit no foreign key constraints.
		return false;
	}

	@Override
	public String getProcedureCallHeader() {
		return SELECT_FROM;
	}

	@Override
	public String buildProcedureCallString(StoredProcedureCall call, AbstractSession session, AbstractRecord row) {
		// The string from super begins with the header from getProcedureCallHeader, which is
		// SELECT_FROM.
		String sql = super.buildProcedureCallString(call, session, row);
		boolean hasOutParameter = call.getParameterTypes().stream().anyMatch(DatasourceCall::isOutputParameterType);
		// For example, "SELECT * FROM f(?, ?)" with an OUT parameter becomes "{call f(?, ?)}";
		// without one it is returned unchanged.
		return hasOutParameter ? "{call " + sql.substring(SELECT_FROM.length()) + "}" : sql;
	}
}
