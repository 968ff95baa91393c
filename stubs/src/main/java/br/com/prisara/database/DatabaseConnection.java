/*
 * Stand-in for the page framework's base of database connections
 * (br.com.prisara.database.DatabaseConnection): type, alias, user and password, max rows, the
 * last error message ("" when none), a valid flag, an error log and a parent connection.
 * load copies another connection's settings (max rows, error log, parent); onConnect marks the
 * connection valid and onClose invalid.
 */
package br.com.prisara.database;

import br.com.prisara.util.ErrorLog;

public abstract class DatabaseConnection
{
	private final String type;
	private final String alias;
	private final String user;
	private final String pass;
	private int maxRows;
	private String errorMessage = "";
	private boolean valid = true;
	private ErrorLog errorLog;
	private DatabaseConnection parent;

	public DatabaseConnection(String type, String alias, String user, String pass)
	{
		this.type = type;
		this.alias = alias;
		this.user = user;
		this.pass = pass;
	}

	public abstract DatabaseConnection cloneMe();

	public abstract int connect();

	public abstract ResultSet execute(String code, String[] params);

	public abstract void close();

	public void load(DatabaseConnection other)
	{
		maxRows = other.maxRows;
		errorLog = other.errorLog;
		parent = other.parent;
	}

	protected void onConnect()
	{
		valid = true;
	}

	protected void onClose()
	{
		valid = false;
	}

	public String getType()
	{
		return type;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getUser()
	{
		return user;
	}

	public String getPass()
	{
		return pass;
	}

	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public ErrorLog getErrorLog()
	{
		return errorLog;
	}

	public void setErrorLog(ErrorLog errorLog)
	{
		this.errorLog = errorLog;
	}

	public DatabaseConnection getParent()
	{
		return parent;
	}

	public void setParent(DatabaseConnection parent)
	{
		this.parent = parent;
	}
}
