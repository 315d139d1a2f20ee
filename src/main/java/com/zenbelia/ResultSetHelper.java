package com.zenbelia;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns a JDBC ResultSet into String arrays, with column names and values read through separate
 * calls.
 */
public interface ResultSetHelper {
	/**
	 * Get an array of table column names from the result set.
	 */
	public String[] getColumnNames(ResultSet resultSet) throws SQLException;

	/**
	 * Get an array of values from the result set.  {@link SQLException} should
	 * be thrown if we get a SQL-exception.  {@link IOException} should be
	 * thrown if we get a more general I/O exception.
	 */
	public String[] getColumnValues(ResultSet results)
			throws SQLException, IOException;
}
