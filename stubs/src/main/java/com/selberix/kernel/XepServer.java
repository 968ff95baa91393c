/*
 * Stand-in for the database server's XEP request handler, behind CacheConnection.xepCall* and
 * getOutMessage/getInMessage. It decodes the requests as com.selberix.xep.internal.Util and
 * RemoteEvent write them (a 14-byte header: three little-endian ints, 'X', the command; the
 * payload from byte 14) and works on the kernel's globals in the connection's namespace. Objects:
 * ^G(id) = record bytes, the last generated id at ^G. Streams: ^G(oid) = length, ^G(oid, n) =
 * chunks. %apiXEP operations and server functions run as kernel routines, class methods
 * Pkg.Class.Method as the namespace's H2 alias "PKG"."CLASS_METHOD" (as CacheQuery calls it).
 */
package com.selberix.kernel;

import com.selberix.jdbc.SysList;
import com.selberix.kernel.Kernel.Session;
import com.selberix.objects.CacheException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XepServer
{
	/** %apiXEP operations by the code command 70 carries. */
	private static final String[] API = {"", "Handshake", "GetMetaData", "CompareTimestamp", "LoadClass", "Compile",
		"DeleteClass", "DeleteObject", "UpdateObject", "DeleteExtent", "IsExtentEmpty", "CleanUpExtent", "StartIndexing",
		"StopIndexing", "WaitForIndexing", "InsertObjectNoId", "InsertObject", "GetGlobalName"};
	private static final Pattern SUBSCRIPT = Pattern.compile("\"((?:[^\"]|\"\")*)\"|([^,]+)");
	private static final int CHUNK = 32000;

	private final Session session;
	private final Connection sql;
	private int status;

	public XepServer(String namespace, Connection sql)
	{
		session = new Session(namespace, (kind, message) -> new CacheException(message));
		this.sql = sql;
	}

	/** Handles one request: the answer bytes, an Integer (69), a list of chunks (87) or null. */
	public Object request(byte[] b, byte[] extra) throws SQLException
	{
		int p4 = SysList.read4ByteInt(b, 4), p8 = SysList.read4ByteInt(b, 8);
		Session before = Kernel.bind(session);
		try
		{
			switch (b[13])
			{
				case 83: // store appending, 75: and answer the id
				case 75:
				{
					Object[] g = address(text(b, 14, p4));
					long id = (long) session.increment(1, g);
					session.set(Arrays.copyOfRange(b, 14 + p4, 14 + p4 + p8), g[0], id);
					return b[13] == 75 ? answer(id) : null;
				}
				case 73: // store at ^G(keys)
					session.set(Arrays.copyOfRange(b, 14 + p4, 14 + p4 + p8), address(text(b, 14, p4)));
					return null;
				case 79: // fetch
				{
					Object v = session.get(address(text(b, 14, p4)));
					return v instanceof byte[] ? v : null;
				}
				case 69: // exists
					return session.data(address(text(b, 14, p4))) % 10;
				case 66: // bulk store appending: answer the first id and the last
				{
					String g = global(text(b, 14, p4));
					long first = (long) session.increment(p8, g) - p8 + 1;
					for (int i = 0, p = 14 + p4; i < p8; i++)
					{
						int n = SysList.read4ByteInt(b, p);
						session.set(Arrays.copyOfRange(b, p + 4, p + 4 + n), g, first + i);
						p += 4 + n;
					}
					return answer(first, first + p8 - 1);
				}
				case 70: // %apiXEP operation
				{
					List<Object> a = elements(b, SysList.read4ByteInt(b, 0));
					a.remove(0);
					return answer(result(Kernel.call(API[p4], "%apiXEP", strings(a))));
				}
				case 77: // 0 procedure, 1 function, 2 void class method, 3 class method, 4 bytes function, 5 bytes class method
				{
					List<Object> a = elements(b, SysList.read4ByteInt(b, 0));
					String name = (String) a.get(0), member = (String) a.get(1);
					List<Object> params = a.subList(3, a.size());
					Object r = p4 == 0 || p4 == 1 || p4 == 4 ? Kernel.call(name, member, strings(params)) : classMethod(name, member, params);
					return p4 >= 4 ? bytes(r) : answer(p4 == 1 || p4 == 3 ? result(r) : "");
				}
				case 78: // binary stream, 85: character stream; answer the oid
				case 85:
					return answer(putStream(global(text(b, 14, p4)), extra != null ? extra : Arrays.copyOfRange(b, 14 + p4, 14 + p4 + p8)));
				case 81: // read a stream: oid, stream class, ^G
				case 86:
				{
					List<Object> a = elements(b, p4);
					return getStream(global((String) a.get(2)), (Long) a.get(0));
				}
				case 87: // the records of a class (params: ids, none: all), p8 records a chunk
				{
					List<Object> a = elements(b, SysList.read4ByteInt(b, 0));
					return fetch(a.get(0) + "D", a.subList(2, a.size()), p8);
				}
				default:
					throw new CacheException("Unknown XEP command " + b[13]);
			}
		}
		finally
		{
			Kernel.bind(before);
		}
	}

	/** Bulk store (71): header {length, id type, count}; buffer: class name, then records ([id text,] record). */
	public void send(byte[] header, byte[] buffer, int length)
	{
		int type = SysList.read4ByteInt(header, 4), count = SysList.read4ByteInt(header, 8);
		Session before = Kernel.bind(session);
		try
		{
			int n = SysList.read4ByteInt(buffer, 0), p = 4 + n;
			String g = text(buffer, 4, n) + "D";
			for (int i = 0; i < count; i++)
			{
				Object[] at = {g, null};
				if (type == 1)
				{
					n = SysList.read4ByteInt(buffer, p);
					at = address(g + "(" + text(buffer, p + 4, n) + ")");
					p += 4 + n;
				}
				else
					at[1] = (long) session.increment(1, g);
				n = SysList.read4ByteInt(buffer, p);
				session.set(Arrays.copyOfRange(buffer, p + 4, p + 4 + n), at);
				p += 4 + n;
			}
			status = 0;
		}
		catch (RuntimeException e)
		{
			status = 1;
		}
		finally
		{
			Kernel.bind(before);
		}
	}

	/** The status of the last bulk store: 0 done. */
	public int status()
	{
		return status;
	}

	private static String text(byte[] b, int p, int n)
	{
		return new String(b, p, n);
	}

	private static String global(String name)
	{
		return name.startsWith("^") ? name.substring(1) : name;
	}

	/** "^G(1,"a")" as the path {G, 1, a}. */
	static Object[] address(String a)
	{
		a = global(a);
		int p = a.indexOf('(');
		List<Object> path = new ArrayList<>();
		path.add(p < 0 ? a : a.substring(0, p));
		if (p >= 0)
		{
			Matcher m = SUBSCRIPT.matcher(a.substring(p + 1, a.length() - 1));
			while (m.find())
				path.add(m.group(1) != null ? m.group(1).replace("\"\"", "\"") : m.group(2));
		}
		return path.toArray();
	}

	private static List<Object> elements(byte[] b, int length)
	{
		SysList l = new SysList(Arrays.copyOfRange(b, 14, 14 + length));
		List<Object> a = new ArrayList<>();
		while (l.hasMore())
			a.add(l.getObject());
		return a;
	}

	private static String[] strings(List<Object> values)
	{
		return values.stream().map(v -> v == null ? "" : Kernel.text(v)).toArray(String[]::new);
	}

	private static byte[] answer(Object... values)
	{
		SysList l = new SysList();
		for (Object v : values)
			l.append(v);
		return l.copyData();
	}

	private static Object result(Object r)
	{
		return r == null ? "" : r;
	}

	private static byte[] bytes(Object r)
	{
		return r instanceof byte[] ? (byte[]) r : String.valueOf(result(r)).getBytes(StandardCharsets.UTF_8);
	}

	private Object classMethod(String className, String method, List<Object> params) throws SQLException
	{
		int dot = className.lastIndexOf('.');
		String name = quote(className.substring(dot + 1) + "_" + method);
		String call = "call " + (dot < 0 ? name : quote(className.substring(0, dot).replace('.', '_')) + "." + name)
			+ "(" + String.join(", ", java.util.Collections.nCopies(params.size(), "?")) + ")";
		try (PreparedStatement s = sql.prepareStatement(call))
		{
			for (int i = 0; i < params.size(); i++)
				s.setObject(i + 1, params.get(i));
			if (!s.execute())
				return null;
			ResultSet rs = s.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static String quote(String name)
	{
		return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
	}

	private long putStream(String g, byte[] data)
	{
		long oid = (long) session.increment(1, g);
		for (int p = 0, n = 1; p < data.length; p += CHUNK, n++)
			session.set(Arrays.copyOfRange(data, p, Math.min(data.length, p + CHUNK)), g, oid, n);
		session.set(data.length, g, oid);
		return oid;
	}

	private byte[] getStream(String g, long oid) throws SQLException
	{
		if (session.data(g, oid) == 0)
			throw new CacheException("No stream " + oid + " in ^" + g);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object n = session.order(1, g, oid, ""); n != null; n = session.order(1, g, oid, n))
			out.writeBytes((byte[]) session.get(g, oid, n));
		return out.toByteArray();
	}

	private List<byte[]> fetch(String g, List<Object> ids, int chunk)
	{
		List<Object> keys = new ArrayList<>(ids);
		if (keys.isEmpty())
			for (Object k = session.order(1, g, ""); k != null; k = session.order(1, g, k))
				keys.add(k);
		List<byte[]> chunks = new ArrayList<>();
		SysList l = new SysList();
		int n = 0;
		for (Object k : keys)
		{
			Object v = session.get(g, k);
			if (!(v instanceof byte[]))
				continue;
			l.append(v);
			if (++n == chunk)
			{
				chunks.add(l.copyData());
				l.clearList();
				n = 0;
			}
		}
		if (n > 0 || chunks.isEmpty())
			chunks.add(l.copyData());
		return chunks;
	}
}
