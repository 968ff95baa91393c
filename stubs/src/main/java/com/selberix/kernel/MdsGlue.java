/*
 * Stand-in for the server's global storage library mdsjni: the generated C glue (GlueGen) calls
 * these methods, one per native method of MDSSessionJNI, MDSNodeReferenceJNI, MDSQueryJNI,
 * MDSValueJNI and MDSSubscriptAndValueJNI, with the calling object first. They work on the Kernel
 * session of the calling thread.
 */
package com.selberix.kernel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;
import com.selberix.kernel.Kernel.Session;
import com.selberix.mds.MDSException;
import com.selberix.mds.MDSLockException;
import com.selberix.mds.MDSSessionException;
import com.selberix.mds.MDSUndefinedException;
import com.selberix.mds.jni.MDSNodeReferenceJNI;
import com.selberix.mds.jni.MDSQueryJNI;
import com.selberix.mds.jni.MDSSessionJNI;
import com.selberix.xep.internal.metadata.Types;

final class MdsGlue
{
	static String tupleDelimiter;
	static char fieldDelimiter = ',', collectionDelimiter = ';';

	/** The native state of a node reference: global name, subscripts (kernel keys), delimiter. */
	static final class Ref
	{
		String name;
		final List<Object> subs = new ArrayList<>();
		Character fd;
		/** List import: message fields kept (from 0), their types (Types), element types, array extents, filter. */
		int[] projection, types;
		final Map<Integer, int[]> embedded = new HashMap<>();
		final Map<Integer, Integer> more = new HashMap<>();
		byte[] filter;

		Object[] path(Object... more)
		{
			List<Object> p = new ArrayList<>(subs);
			p.add(0, name);
			p.addAll(Arrays.asList(more));
			return p.toArray();
		}

		public String toString()
		{
			return "^" + name + (subs.isEmpty() ? "" : subs.stream().map(Kernel::text).toList());
		}
	}

	static Exception error(String kind, String message)
	{
		switch (kind)
		{
			case Kernel.UNDEFINED:
				return new MDSUndefinedException(message);
			case Kernel.LOCK:
				return new MDSLockException(message);
			case Kernel.SESSION:
				return new MDSSessionException(message);
			default:
				return new MDSException(message);
		}
	}

	static Session s()
	{
		Session s = Kernel.current();
		if (s == null)
			throw Kernel.sneaky(new MDSSessionException("No session: start or connect first"));
		return s;
	}

	static Ref ref(long impl)
	{
		return Kernel.object(impl);
	}

	static Object value(long impl)
	{
		Object v = s().get(ref(impl).path());
		if (v == null)
			throw s().fail(Kernel.UNDEFINED, "<UNDEFINED> " + ref(impl));
		return v;
	}

	// ---- MDSSessionJNI

	static void startImpl(MDSSessionJNI self, String user, String password, String deviceParams)
	{
		startImpl(self, user, password);
	}

	static void startImpl(MDSSessionJNI self, String user, String password)
	{
		connectImpl(self, "USER", user, password);
	}

	static void connectImpl(MDSSessionJNI self, String namespace, String user, String password)
	{
		if (Kernel.current() != null)
			Kernel.current().end();
		Kernel.start(namespace, MdsGlue::error);
	}

	static void endImpl(MDSSessionJNI self)
	{
		s().end();
	}

	static void setNamespaceImpl(MDSSessionJNI self, String ns)
	{
		s().ns = ns.toUpperCase();
	}

	static void releaseAllLocks(MDSSessionJNI self)
	{
		s().unlockAll();
	}

	static int getCurrentMs()
	{
		return (int) System.currentTimeMillis();
	}

	static void startTransaction(MDSSessionJNI self)
	{
		s().tstart();
	}

	static void commit(MDSSessionJNI self)
	{
		s().commit();
	}

	static void rollback(MDSSessionJNI self)
	{
		s().rollback(0);
	}

	static void rollback(MDSSessionJNI self, int levels)
	{
		s().rollback(levels);
	}

	static int transactionLevel(MDSSessionJNI self)
	{
		return s().level();
	}

	/** DO label^routine(args): the first-commit callers pass the label, the routine, the arguments. */
	static void callProcedure(String label, String routine, String[] args)
	{
		Kernel.call(label, routine, args);
	}

	static String callFunction(String label, String routine, String[] args)
	{
		return Kernel.text(Kernel.call(label, routine, args));
	}

	// ---- MDSNodeReferenceJNI

	/** The native library caches its wrapper classes here; the Java glue needs no cache. */
	static void initWrapperClasses()
	{
	}

	static void initImpl(MDSNodeReferenceJNI self)
	{
		Kernel.impl(self, Kernel.handle(new Ref()));
	}

	static void initImpl(MDSNodeReferenceJNI self, String name)
	{
		initImpl(self);
		ref(Kernel.impl(self)).name = name;
	}

	static void setNameImpl(MDSNodeReferenceJNI self, long impl, String name)
	{
		ref(impl).name = name;
	}

	static void cleanupImpl(MDSNodeReferenceJNI self, long impl)
	{
		Kernel.drop(impl);
	}

	static void cloneImpl(MDSNodeReferenceJNI self, long from)
	{
		Ref r = ref(Kernel.impl(self)), f = ref(from);
		r.name = f.name;
		r.fd = f.fd;
		r.subs.addAll(f.subs);
	}

	static long getImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.handle(Kernel.text(value(impl)));
	}

	static String getStringImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.text(value(impl));
	}

	static int getIntImpl(MDSNodeReferenceJNI self, long impl)
	{
		return (int) Kernel.num(value(impl));
	}

	static double getDoubleImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.num(value(impl));
	}

	static byte[] getByteArrayImpl(MDSNodeReferenceJNI self, long impl)
	{
		Object v = value(impl);
		return v instanceof byte[] ? (byte[]) v : Kernel.text(v).getBytes(StandardCharsets.UTF_8);
	}

	static void setStringImpl(MDSNodeReferenceJNI self, long impl, String value)
	{
		s().set(value, ref(impl).path());
	}

	static void setIntImpl(MDSNodeReferenceJNI self, long impl, int value)
	{
		s().set(value, ref(impl).path());
	}

	static void setDoubleImpl(MDSNodeReferenceJNI self, long impl, double value)
	{
		s().set(value, ref(impl).path());
	}

	static void setByteArrayImpl(MDSNodeReferenceJNI self, long impl, byte[] value)
	{
		s().set(value.clone(), ref(impl).path());
	}

	static void addSubscriptImpl(MDSNodeReferenceJNI self, long impl, int subscript)
	{
		ref(impl).subs.add(Kernel.key(subscript));
	}

	static void addSubscriptImpl(MDSNodeReferenceJNI self, long impl, double subscript)
	{
		ref(impl).subs.add(Kernel.key(subscript));
	}

	static void addSubscriptImpl(MDSNodeReferenceJNI self, long impl, String subscript)
	{
		ref(impl).subs.add(Kernel.key(subscript));
	}

	static int position(long impl, int position, int extra)
	{
		if (position < 1 || position > ref(impl).subs.size() + extra)
			throw s().fail(Kernel.ERROR, "<SUBSCRIPT> position " + position + " of " + ref(impl));
		return position - 1;
	}

	static void setSubscript(long impl, int position, Object value)
	{
		List<Object> subs = ref(impl).subs;
		if (position(impl, position, 1) == subs.size())
			subs.add(Kernel.key(value));
		else
			subs.set(position - 1, Kernel.key(value));
	}

	static void setSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position, int value)
	{
		setSubscript(impl, position, value);
	}

	static void setSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position, double value)
	{
		setSubscript(impl, position, value);
	}

	static void setSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position, String value)
	{
		setSubscript(impl, position, value);
	}

	static void setSubscriptCountImpl(MDSNodeReferenceJNI self, long impl, int count)
	{
		List<Object> subs = ref(impl).subs;
		subs.subList(position(impl, count + 1, 1), subs.size()).clear();
	}

	static Object subscript(long impl, int position)
	{
		return ref(impl).subs.get(position(impl, position, 0));
	}

	static int getIntSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position)
	{
		return (int) Kernel.num(subscript(impl, position));
	}

	static double getDoubleSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position)
	{
		return Kernel.num(subscript(impl, position));
	}

	static String getStringSubscriptImpl(MDSNodeReferenceJNI self, long impl, int position)
	{
		return Kernel.text(subscript(impl, position));
	}

	/** SysList's type codes: STRING, INTEGER or DOUBLE. */
	static int subscriptTypeImpl(MDSNodeReferenceJNI self, long impl, int position)
	{
		Object s = subscript(impl, position);
		return s instanceof String ? SysList.STRING : (Double) s == Math.rint((Double) s) ? SysList.INTEGER : SysList.DOUBLE;
	}

	static void killImpl(MDSNodeReferenceJNI self, long impl)
	{
		s().kill(true, ref(impl).path());
	}

	static void killNodeImpl(MDSNodeReferenceJNI self, long impl)
	{
		s().kill(false, ref(impl).path());
	}

	static int incrementImpl(MDSNodeReferenceJNI self, long impl)
	{
		return incrementImpl(self, impl, 1);
	}

	static int incrementImpl(MDSNodeReferenceJNI self, long impl, int delta)
	{
		return (int) s().increment(delta, ref(impl).path());
	}

	static int dataImpl(MDSNodeReferenceJNI self, long impl)
	{
		return s().data(ref(impl).path());
	}

	/** Moves the last subscript to the next (1) or previous (-1) sibling; "" and null past the end. */
	static Object step(long impl, int dir)
	{
		Ref r = ref(impl);
		position(impl, r.subs.size(), 0);
		Object k = s().order(dir, r.path());
		r.subs.set(r.subs.size() - 1, k == null ? "" : k);
		return k;
	}

	static long stepWithValue(long impl, int dir)
	{
		Object k = step(impl, dir);
		if (k == null)
			return 0;
		Object v = s().get(ref(impl).path());
		return Kernel.handle(new Object[] {Kernel.text(k), v == null ? 0L : Kernel.handle(Kernel.text(v))});
	}

	static String nextSubscriptImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.text(step(impl, 1));
	}

	static String previousSubscriptImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.text(step(impl, -1));
	}

	static long nextSubscriptAndValueImpl(MDSNodeReferenceJNI self, long impl)
	{
		return stepWithValue(impl, 1);
	}

	static long previousSubscriptAndValueImpl(MDSNodeReferenceJNI self, long impl)
	{
		return stepWithValue(impl, -1);
	}

	/** Flags: 1 incremental, 2 shared (acquire); 2 shared, 4 immediate (release). */
	static void acquireLockImpl(MDSNodeReferenceJNI self, long impl, int flags, int timeout)
	{
		s().lock((flags & 2) != 0, (flags & 1) != 0, timeout, ref(impl).path());
	}

	static void releaseLockImpl(MDSNodeReferenceJNI self, long impl, int flags)
	{
		s().unlock((flags & 2) != 0, (flags & 4) != 0, ref(impl).path());
	}

	// ---- lists (SysList encoding)

	static byte[] list(String[] values)
	{
		SysList l = new SysList();
		for (String v : values)
			l.append(v);
		return l.copyData();
	}

	static String[] split(String values, char delimiter)
	{
		return values.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	static char fd(long impl)
	{
		return ref(impl).fd != null ? ref(impl).fd : fieldDelimiter;
	}

	static void setAsListImpl(MDSNodeReferenceJNI self, long impl, String values, char delimiter)
	{
		setAsListImpl(self, impl, split(values, delimiter));
	}

	static void setAsListImpl(MDSNodeReferenceJNI self, long impl, String values)
	{
		setAsListImpl(self, impl, values, fd(impl));
	}

	static void setAsListImpl(MDSNodeReferenceJNI self, long impl, String[] values)
	{
		s().set(list(values), ref(impl).path());
	}

	static String[] getArrayFromListImpl(MDSNodeReferenceJNI self, long impl)
	{
		Object v = value(impl);
		List<String> out = new ArrayList<>();
		try
		{
			SysList l = new SysList((byte[]) v);
			while (l.hasMore())
			{
				String e = l.getString();
				out.add(e == null ? "" : e);
			}
		}
		catch (RuntimeException e)
		{
			throw s().fail(Kernel.ERROR, "<LIST> " + ref(impl));
		}
		return out.toArray(new String[0]);
	}

	static String getDelimitedStringFromListImpl(MDSNodeReferenceJNI self, long impl, char delimiter)
	{
		return String.join(String.valueOf(delimiter), getArrayFromListImpl(self, impl));
	}

	static String getDelimitedStringFromListImpl(MDSNodeReferenceJNI self, long impl)
	{
		return getDelimitedStringFromListImpl(self, impl, fd(impl));
	}

	/** Stores each tuple (split by the default tuple delimiter, where set) as a list in the next sub node; gives the count stored. */
	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String values, char delimiter)
	{
		long n = 0;
		for (String t : tupleDelimiter == null ? new String[] {values} : values.split(Pattern.quote(tupleDelimiter)))
		{
			if (!t.isEmpty())
				n += setNextSubNodeAsListImpl(self, impl, split(t, delimiter));
		}
		return n;
	}

	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String values)
	{
		return setNextSubNodeAsListImpl(self, impl, values, fd(impl));
	}

	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String[] values)
	{
		return store(impl, values);
	}

	/**
	 * Stores the fields of one message as a list in the next sub node: none when the node's filter
	 * fails; else the projected fields (all without projection), typed by the type info: integers
	 * and decimals as numbers ("" as null), arrays as lists split by the collection delimiter, an
	 * extent array as the list of its field and the next ones, object arrays as lists of element lists.
	 */
	static long store(long impl, String[] f)
	{
		Ref r = ref(impl);
		if (r.filter != null && !pass(r.filter, f))
			return 0;
		Object[] row = new Object[r.projection == null ? f.length : r.projection.length];
		SysList l = new SysList();
		for (int j = 0; j < row.length; j++)
			l.append(row[j] = value(r, f, r.projection == null ? j : r.projection[j]));
		try
		{
			java.sql.PreparedStatement insert = Classes.insert(s(), r.path());
			long id = (long) s().increment(1, r.path());
			s().set(l.copyData(), r.path(id));
			if (insert != null)
				Classes.insert(insert, id, row);
		}
		catch (SQLException e)
		{
			throw s().fail(Kernel.ERROR, "<SQL> " + e.getMessage());
		}
		return 1;
	}

	static Object value(Ref r, String[] f, int p)
	{
		int type = r.types != null && p < r.types.length ? r.types[p] : Types.TYPE_STRING;
		if (p >= f.length)
			return null;
		if (type == Types.ARRAY_CARDINALITY)
			return typed(Arrays.copyOfRange(f, p, Math.min(f.length, p + 1 + r.more.getOrDefault(p, 0))), Types.TYPE_STRING);
		if (type == Types.TYPE_OBJECT_ARRAY && r.embedded.containsKey(p))
		{
			int[] e = r.embedded.get(p);
			String[] items = split(f[p], collectionDelimiter);
			SysList l = new SysList();
			for (int i = 0; i + e.length <= items.length; i += e.length)
			{
				SysList element = new SysList();
				for (int k = 0; k < e.length; k++)
					element.append(typed(items[i + k], e[k]));
				l.append(element.copyData());
			}
			return l.copyData();
		}
		return type % 2 == 1 ? typed(split(f[p], collectionDelimiter), type - 1) : typed(f[p], type);
	}

	static Object typed(String s, int type)
	{
		if (type != Types.TYPE_INTEGER && type != Types.TYPE_DECIMAL)
			return s;
		return s.isEmpty() ? null : type == Types.TYPE_INTEGER ? (Object) (long) Kernel.num(s) : (Object) Kernel.num(s);
	}

	static byte[] typed(String[] items, int type)
	{
		SysList l = new SysList();
		for (String s : items)
			l.append(typed(s, type));
		return l.copyData();
	}

	/** Applies a filter's bytes (internal.filter.Filter): field positions from 1, numbers compared as numbers. */
	static boolean pass(byte[] filter, String[] f)
	{
		SysList l = new SysList(filter);
		String op = l.getString();
		Object a = l.getObject(), b = l.getObject();
		if (op.equals("and"))
			return pass((byte[]) a, f) && pass((byte[]) b, f);
		if (op.equals("or"))
			return pass((byte[]) a, f) || pass((byte[]) b, f);
		int p = ((Number) a).intValue() - 1;
		String v = p < f.length ? f[p] : "";
		int c = b instanceof String ? v.compareTo((String) b) : Double.compare(Kernel.num(v), ((Number) b).doubleValue());
		return op.equals("=") ? c == 0 : op.equals("<>") ? c != 0 : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
	}

	static void setProjectionImpl(MDSNodeReferenceJNI self, long impl, int[] projection)
	{
		ref(impl).projection = projection;
	}

	static void setTypeInfoImpl(MDSNodeReferenceJNI self, long impl, int[] types)
	{
		ref(impl).types = types;
	}

	static void setTypeInfoImpl(MDSNodeReferenceJNI self, long impl, int position, int[] types)
	{
		ref(impl).embedded.put(position, types);
	}

	/** The array at field position (from 0) takes that field and the next more ones. */
	static void setArrayCardinalityImpl(MDSNodeReferenceJNI self, long impl, int position, int more)
	{
		ref(impl).more.put(position, more);
	}

	static void setFilterImpl(MDSNodeReferenceJNI self, long impl, byte[] filter)
	{
		ref(impl).filter = filter;
	}

	/** Stores each tuple of a file (each file of a folder) as setNextSubNodeAsList does; gives the count stored. */
	static long importFileImpl(MDSNodeReferenceJNI self, long impl, String path)
	{
		File file = new File(path);
		long n = 0;
		for (File f : file.isDirectory() ? file.listFiles() : new File[] {file})
		{
			try
			{
				n += setNextSubNodeAsListImpl(self, impl, new String(Files.readAllBytes(f.toPath())));
			}
			catch (IOException e)
			{
				throw s().fail(Kernel.ERROR, "<FILE> " + e.getMessage());
			}
		}
		return n;
	}

	static void setFieldDelimiterImpl(MDSNodeReferenceJNI self, long impl, char delimiter)
	{
		ref(impl).fd = delimiter;
	}

	static void setDefaultTupleDelimiter(String delimiter)
	{
		tupleDelimiter = delimiter;
	}

	static void setDefaultFieldDelimiter(char delimiter)
	{
		fieldDelimiter = delimiter;
	}

	static void setDefaultCollectionDelimiter(char delimiter)
	{
		collectionDelimiter = delimiter;
	}

	// ---- values and traversal steps handed over by handle

	static String takeImpl(long impl)
	{
		return Kernel.drop(impl);
	}

	static String getSubscriptImpl(long impl)
	{
		return (String) Kernel.<Object[]>object(impl)[0];
	}

	static long takeValueImpl(long impl)
	{
		return (Long) Kernel.<Object[]>drop(impl)[1];
	}

	// ---- MDSQueryJNI: SQL in the namespace of the session that created it

	static final class Query
	{
		final String ns;
		CacheConnection connection;
		java.sql.PreparedStatement statement;
		ResultSet rows;

		Query(String ns)
		{
			this.ns = ns;
		}
	}

	static long createQueryImpl(MDSNodeReferenceJNI self, long impl)
	{
		return Kernel.handle(new Query(s().ns));
	}

	static void prepareImpl(MDSQueryJNI self, long impl, String sql)
	{
		Query q = Kernel.object(impl);
		try
		{
			if (q.connection != null)
				q.connection.close();
			q.rows = null;
			q.connection = new CacheConnection(q.ns);
			q.statement = q.connection.prepareStatement(sql);
		}
		catch (SQLException e)
		{
			throw s().fail(Kernel.ERROR, e.getMessage());
		}
	}

	static Object nextImpl(MDSQueryJNI self, long impl, Object args)
	{
		Query q = Kernel.object(impl);
		try
		{
			if (q.statement == null)
				throw s().fail(Kernel.ERROR, "Query not prepared");
			if (q.rows == null)
			{
				Object[] a = args instanceof Object[] ? (Object[]) args : args == null ? new Object[0] : new Object[] {args};
				for (int i = 0; i < a.length; i++)
					q.statement.setObject(i + 1, a[i]);
				q.rows = q.statement.executeQuery();
			}
			if (!q.rows.next())
			{
				q.rows.close();
				q.rows = null;
				return null;
			}
			Object[] row = new Object[q.rows.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = q.rows.getObject(i + 1);
			return row;
		}
		catch (SQLException e)
		{
			throw s().fail(Kernel.ERROR, e.getMessage());
		}
	}

	static void cleanupImpl(MDSQueryJNI self, long impl)
	{
		Query q = Kernel.drop(impl);
		try
		{
			if (q != null && q.connection != null)
				q.connection.close();
		}
		catch (SQLException e)
		{
			throw s().fail(Kernel.ERROR, e.getMessage());
		}
	}
}
