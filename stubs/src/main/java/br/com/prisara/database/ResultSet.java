/*
 * Stand-in for the page framework's result of a query (br.com.prisara.database.ResultSet):
 * next gives the new row's number (from 1), or 0 past the last row; columnValue reads the
 * current row's column by number ("1".."n") or by name.
 */
package br.com.prisara.database;

public abstract class ResultSet
{
	public abstract int next();

	public abstract String columnValue(String name);
}
