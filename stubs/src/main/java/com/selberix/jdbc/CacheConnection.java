/*
 * Stand-in for the server JDBC driver's connection: an H2 connection on the database that holds
 * one namespace (see CacheDriver). User names and passwords are not checked.
 */
package com.selberix.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;

import com.selberix.kernel.Classes;

public class CacheConnection extends JdbcConnection
{
	final String namespace;

	public CacheConnection(String namespace) throws SQLException
	{
		super(CacheDriver.h2Url(namespace), new Properties(), "sa", "", false);
		this.namespace = namespace;
		try (java.sql.Statement s = createStatement())
		{
			s.execute("create schema if not exists EP");
			s.execute("create alias if not exists EP.ExecuteEQ for 'com.selberix.kernel.EP.executeEQ'");
			s.execute("create alias if not exists EP.MoreData for 'com.selberix.kernel.EP.moreData'");
		}
	}

	/** True when the class is compiled from a definition whose IMPORTTIMESTAMP is the given one. */
	public boolean compareTimestamp(String className, String timestamp) throws SQLException
	{
		return Classes.compareTimestamp(namespace, className, timestamp);
	}

	/** Keeps the class definitions of an XML document on the server (flags not read). */
	public void importClass(String xml, String flags) throws SQLException
	{
		Classes.importClass(namespace, xml);
	}

	/** Compiles an imported class (flags not read); see kernel.Classes. */
	public void compileClass(String name, String flags) throws SQLException
	{
		Classes.compile(namespace, name);
	}

	/**
	 * As the server's driver: setting a parameter numbered past the statement's '?' count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		PreparedStatement statement = super.prepareStatement(sql);
		int count = statement.getParameterMetaData().getParameterCount();
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
			new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
				if (method.getName().startsWith("set") && args != null && args.length > 1
					&& args[0] instanceof Integer && (Integer) args[0] > count)
				{
					throw new ArrayIndexOutOfBoundsException("Parameter " + args[0] + " of " + count);
				}
				try
				{
					return method.invoke(statement, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
	}

	/** As the server's driver: parameters of a call left unset (not set or registered) go as null. */
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		CallableStatement call = super.prepareCall(sql);
		int count = call.getParameterMetaData().getParameterCount();
		java.util.BitSet set = new java.util.BitSet();
		return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
			new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
				if (method.getName().matches("set.+|register.+") && args != null && args[0] instanceof Integer)
				{
					set.set((Integer) args[0]);
				}
				else if (method.getName().startsWith("execute"))
				{
					for (int i = set.nextClearBit(1); i <= count; i = set.nextClearBit(i + 1))
					{
						call.setNull(i, java.sql.Types.VARCHAR);
					}
				}
				try
				{
					return method.invoke(call, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
	}

	// ---- XEP requests: handled by the stand-in server's XEP handler (com.selberix.kernel.XepServer)

	private com.selberix.kernel.XepServer xep;

	private synchronized com.selberix.kernel.XepServer xep()
	{
		return xep != null ? xep : (xep = new com.selberix.kernel.XepServer(namespace, this));
	}

	public void xepCall(byte[] buffer, int length) throws SQLException
	{
		xep().request(buffer, null);
	}

	public byte[] xepCallReturn(byte[] buffer, int length) throws SQLException
	{
		return (byte[]) xep().request(buffer, null);
	}

	public int xepCallError(byte[] buffer, int length) throws SQLException
	{
		return (Integer) xep().request(buffer, null);
	}

	@SuppressWarnings("unchecked")
	public java.util.List<byte[]> xepCallReturnListByteArrays(byte[] buffer, int length) throws SQLException
	{
		return (java.util.List<byte[]>) xep().request(buffer, null);
	}

	public byte[] xepSendBytes(byte[] buffer, int headLength, byte[] bytes, int length) throws SQLException
	{
		return (byte[]) xep().request(buffer, java.util.Arrays.copyOf(bytes, length));
	}

	public Object getOutMessage()
	{
		return new OutStream(xep());
	}

	public Object getInMessage()
	{
		return new InStream(xep());
	}
}
