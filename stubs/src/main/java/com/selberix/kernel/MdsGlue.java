/*
 * Stand-in for the server's global storage library mdsjni: the generated C glue (GlueGen) calls
 * these methods, one per native method of MDSSessionJNI, MDSNodeReferenceJNI, MDSQueryJNI,
 * MDSValueJNI and MDSSubscriptAndValueJNI, with the calling object first. They work on the Kernel
 * session of the calling thread. The node list and import methods that take the calling object as
 * Object also serve GlobalsGlue's node references (GlobalsGlue extends this class).
 */
package com.selberix.kernel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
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

class MdsGlue
{
	static String tupleDelimiter;
	static char fieldDelimiter = ',', collectionDelimiter = ';';

	/** The native state of a node reference: global name, subscripts (kernel keys), delimiters, id stored last. */
	static class Ref
	{
		String name;
		final List<Object> subs = new ArrayList<>();
		Character fd, cd;
		Long current;
		/** List import: message fields kept (from 0), their types (Types), element types, array extents, filter. */
		int[] projection, types;
		final Map<Integer, int[]> embedded = new HashMap<>();
		final Map<Integer, Integer> more = new HashMap<>();
		byte[] filter;
		/** Next sub nodes go under a subscript of this machine's name. */
		boolean machine;

		Session s()
		{
			return MdsGlue.s();
		}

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

	/** DO label^routine(args): the callers pass the label, the routine, the arguments. */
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

	// ---- lists (SysList encoding); the methods taking the calling object as Object serve both libraries

	static byte[] list(Object[] values)
	{
		SysList l = new SysList();
		for (Object v : values)
			l.append(v);
		return l.copyData();
	}

	static String[] split(String values, char delimiter)
	{
		return values.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	static char fd(Ref r)
	{
		return r.fd != null ? r.fd : fieldDelimiter;
	}

	static char cd(Ref r)
	{
		return r.cd != null ? r.cd : collectionDelimiter;
	}

	static void setAsListImpl(Object self, long impl, String values, char delimiter)
	{
		setAsListImpl(self, impl, split(values, delimiter));
	}

	static void setAsListImpl(Object self, long impl, String values)
	{
		setAsListImpl(self, impl, values, fd(ref(impl)));
	}

	static void setAsListImpl(Object self, long impl, String[] values)
	{
		ref(impl).s().set(list(values), ref(impl).path());
	}

	static String[] getArrayFromListImpl(Object self, long impl)
	{
		Ref r = ref(impl);
		Object v = r.s().get(r.path());
		if (v == null)
			throw r.s().fail(Kernel.UNDEFINED, "<UNDEFINED> " + r);
		List<String> out = new ArrayList<>();
		for (Object e : elements(r, v))
			out.add(e == null ? "" : e instanceof byte[] ? new String((byte[]) e, StandardCharsets.UTF_8) : Kernel.text(e));
		return out.toArray(new String[0]);
	}

	static List<Object> elements(Ref r, Object v)
	{
		List<Object> out = new ArrayList<>();
		try
		{
			SysList l = new SysList((byte[]) v);
			while (l.hasMore())
				out.add(l.getObject());
		}
		catch (RuntimeException e)
		{
			throw r.s().fail(Kernel.ERROR, "<LIST> " + r);
		}
		return out;
	}

	static String getDelimitedStringFromListImpl(Object self, long impl, char delimiter)
	{
		return String.join(String.valueOf(delimiter), getArrayFromListImpl(self, impl));
	}

	static String getDelimitedStringFromListImpl(Object self, long impl)
	{
		return getDelimitedStringFromListImpl(self, impl, fd(ref(impl)));
	}

	/** Stores each tuple (split by the tuple delimiter, where one is set) as store does; gives the count stored. */
	static long tuples(Ref r, String values, String tuple, char delimiter)
	{
		long n = 0;
		for (String t : tuple == null ? new String[] {values} : values.split(Pattern.quote(tuple)))
		{
			if (!t.isEmpty() && store(r, split(t, delimiter)) > 0)
				n++;
		}
		return n;
	}

	/** Stores each tuple (split by the default tuple delimiter, where set) as a list in the next sub node; gives the count stored. */
	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String values, char delimiter)
	{
		return tuples(ref(impl), values, tupleDelimiter, delimiter);
	}

	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String values)
	{
		return setNextSubNodeAsListImpl(self, impl, values, fd(ref(impl)));
	}

	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, String[] values)
	{
		return store(ref(impl), values) > 0 ? 1 : 0;
	}

	/** Stores the object's fields (see fields) as a list in the next sub node; gives the count stored. */
	static long setNextSubNodeAsListImpl(MDSNodeReferenceJNI self, long impl, Object value)
	{
		next(ref(impl), fields(ref(impl), value));
		return 1;
	}

	/**
	 * Stores the fields of one message as a list in the next sub node: none when the node's filter
	 * fails; else the projected fields (all without projection), typed by the type info: integers
	 * and decimals as numbers ("" as null), arrays as lists split by the collection delimiter, an
	 * extent array as the list of its field and the next ones, object arrays as lists of element lists.
	 * Gives the id stored, 0 for none.
	 */
	static long store(Ref r, String[] f)
	{
		if (r.filter != null && !pass(r.filter, f))
			return 0;
		Object[] row = new Object[r.projection == null ? f.length : r.projection.length];
		for (int j = 0; j < row.length; j++)
			row[j] = value(r, f, r.projection == null ? j : r.projection[j]);
		return next(r, row);
	}

	/** Stores the values as a list in the next sub node, and as row ID = id of the class whose data location the node is; gives the id. */
	static long next(Ref r, Object[] row)
	{
		try
		{
			java.sql.PreparedStatement insert = Classes.insert(r.s(), base(r));
			long id = next(r, list(row));
			if (insert != null)
				Classes.insert(insert, id, row);
			return id;
		}
		catch (SQLException e)
		{
			throw r.s().fail(Kernel.ERROR, "<SQL> " + e.getMessage());
		}
	}

	/** Stores a value in the next sub node of base(r): its id is that node's value raised by one. */
	static long next(Ref r, byte[] value)
	{
		List<Object> at = new ArrayList<>(Arrays.asList(base(r)));
		long id = (long) r.s().increment(1, at.toArray());
		at.add(id);
		r.s().set(value, at.toArray());
		return r.current = id;
	}

	/** The node that holds the next sub nodes: the node, or its sub node of this machine's name. */
	static Object[] base(Ref r)
	{
		if (!r.machine)
			return r.path();
		try
		{
			return r.path(InetAddress.getLocalHost().getHostName());
		}
		catch (UnknownHostException e)
		{
			return r.path("localhost");
		}
	}

	static List<Field> fieldsOf(Class<?> c)
	{
		List<Field> out = new ArrayList<>();
		if (c == null || c == Object.class)
			return out;
		out.addAll(fieldsOf(c.getSuperclass()));
		for (Field f : c.getDeclaredFields())
		{
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
			{
				f.setAccessible(true);
				out.add(f);
			}
		}
		return out;
	}

	/** An object's fields (superclass first, no static or transient ones); an array its elements, a value of java.* (or bytes) itself. */
	static Object[] fields(Ref r, Object obj)
	{
		try
		{
			if (obj instanceof Object[])
				return (Object[]) obj;
			if (obj instanceof byte[] || obj.getClass().getName().startsWith("java."))
				return new Object[] {obj};
			List<Object> out = new ArrayList<>();
			for (Field f : fieldsOf(obj.getClass()))
				out.add(f.get(obj));
			return out.toArray();
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			throw r.s().fail(Kernel.ERROR, "<OBJECT> " + e);
		}
	}

	static Object value(Ref r, String[] f, int p)
	{
		int type = r.types != null && p < r.types.length ? r.types[p] : Types.TYPE_STRING;
		if (p >= f.length)
			return null;
		if (type == Types.ARRAY_CARDINALITY || r.more.containsKey(p))
			return typed(Arrays.copyOfRange(f, p, Math.min(f.length, p + 1 + r.more.getOrDefault(p, 0))), Types.TYPE_STRING);
		if (type == Types.TYPE_OBJECT_ARRAY && r.embedded.containsKey(p))
		{
			int[] e = r.embedded.get(p);
			String[] items = split(f[p], cd(r));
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
		return type % 2 == 1 ? typed(split(f[p], cd(r)), type - 1) : typed(f[p], type);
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

	/** Kept in message order: the class that the node stores rows for has its columns in that order. */
	static void setProjectionImpl(Object self, long impl, int[] projection)
	{
		ref(impl).projection = projection == null ? null : Arrays.stream(projection).sorted().toArray();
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

	static void setFilterImpl(Object self, long impl, byte[] filter)
	{
		ref(impl).filter = filter;
	}

	/**
	 * Taken, with no effect: the stand-in stores a row as a list, whose elements go by position
	 * and carry no names (the table of the node's class names its columns itself).
	 */
	static void setFieldNamesImpl(MDSNodeReferenceJNI self, long impl, String prefix, String[] suffixes)
	{
	}

	static void setFieldNamesImpl(MDSNodeReferenceJNI self, long impl, int position, String prefix, String[] suffixes)
	{
	}

	static void setFieldNamesImpl(MDSNodeReferenceJNI self, long impl, int position, String prefix, String suffixPrefix, String[] firstSuffixes)
	{
	}

	static void setCollectionDelimiterImpl(Object self, long impl, char delimiter)
	{
		ref(impl).cd = delimiter;
	}

	/**
	 * Stores each tuple (split by the tuple delimiter, where one is set) of a file, of each file of
	 * a folder, or of each file whose name matches a mask (* and ?), as setNextSubNodeAsList does;
	 * gives the count stored.
	 */
	static long importFile(Ref r, String path, String tuple)
	{
		File file = new File(path).getAbsoluteFile();
		File[] files = file.isDirectory() ? file.listFiles() : !file.getName().matches(".*[*?].*") ? null
				: file.getParentFile().listFiles((d, name) -> FileSystems.getDefault().getPathMatcher("glob:" + file.getName()).matches(Path.of(name)));
		files = files == null ? new File[] {file} : files;
		Arrays.sort(files);
		long n = 0;
		for (File f : files)
		{
			try
			{
				n += tuples(r, new String(Files.readAllBytes(f.toPath())), tuple, fd(r));
			}
			catch (IOException e)
			{
				throw r.s().fail(Kernel.ERROR, "<FILE> " + e.getMessage());
			}
		}
		return n;
	}

	static long importFileImpl(Object self, long impl, String path)
	{
		return importFile(ref(impl), path, tupleDelimiter);
	}

	/** The files that the mask names; the image key has no effect, as nothing that calls this or lies beside it says what it keys. */
	static long importFileImpl(MDSNodeReferenceJNI self, long impl, String filterMask, String imageKey)
	{
		return importFileImpl(self, impl, filterMask);
	}

	static void setFieldDelimiterImpl(Object self, long impl, char delimiter)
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

	static void useMachineNameSubscriptImpl(Object self, long impl, boolean useIt)
	{
		ref(impl).machine = useIt;
	}

	/**
	 * Taken, with no effect: the ECP mode and range size shape how a server works with data that
	 * servers on other machines share; the stand-in is one server in this process.
	 */
	static void setECPModeImpl(Object self, long impl, int level, int rangeSize)
	{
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
