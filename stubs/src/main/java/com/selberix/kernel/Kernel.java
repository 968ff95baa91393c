/*
 * Stand-in for the database server's kernel, which cannot be had: globals per namespace
 * (multidimensional, ordered subscripts, numbers before strings), locks, transactions with rollback,
 * sessions, handles for the native glue, and routines called by name. The native library stand-ins
 * (see GlueGen) forward to glue classes that work on this kernel.
 */
package com.selberix.kernel;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Kernel
{
	/** Error kinds handed to a session's error factory. */
	public static final String UNDEFINED = "UNDEFINED", LOCK = "LOCK", SESSION = "SESSION", ERROR = "ERROR";

	/** Subscript order: numbers (Double) before strings. */
	static final Comparator<Object> ORDER = (a, b) -> a instanceof Double
			? (b instanceof Double ? Double.compare((Double) a, (Double) b) : -1)
			: b instanceof Double ? 1 : ((String) a).compareTo((String) b);

	static final class Node
	{
		Object value;
		TreeMap<Object, Node> kids;

		Node copy()
		{
			Node n = new Node();
			n.value = value;
			if (kids != null)
			{
				n.kids = new TreeMap<>(ORDER);
				kids.forEach((k, v) -> n.kids.put(k, v.copy()));
			}
			return n;
		}
	}

	static final class Lock
	{
		Session exclusive;
		int count;
		final Map<Session, Integer> shared = new HashMap<>();
	}

	private static final Map<String, Node> spaces = new HashMap<>();
	private static final Map<List<Object>, Lock> locks = new HashMap<>();
	private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
	private static final AtomicLong ids = new AtomicLong();
	private static final ThreadLocal<Session> current = new ThreadLocal<>();

	private Kernel()
	{
	}

	// ---- handles: the ids that native handles (__impl) carry

	public static long handle(Object o)
	{
		long id = ids.incrementAndGet();
		handles.put(id, o);
		return id;
	}

	@SuppressWarnings("unchecked")
	public static <T> T object(long id)
	{
		return (T) handles.get(id);
	}

	public static <T> T drop(long id)
	{
		T o = object(id);
		handles.remove(id);
		return o;
	}

	/** Reads or (with id) sets the __impl field of a native wrapper object. */
	public static long impl(Object self, long... id)
	{
		try
		{
			java.lang.reflect.Field f = self.getClass().getDeclaredField("__impl");
			f.setAccessible(true);
			if (id.length > 0)
				f.setLong(self, id[0]);
			return f.getLong(self);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- sessions

	/** Starts a session in a namespace, bound to this thread; errors are made by the factory. */
	public static Session start(String ns, BiFunction<String, String, Exception> errors)
	{
		Session s = new Session(ns, errors);
		current.set(s);
		return s;
	}

	/** The session bound to this thread, or null. */
	public static Session current()
	{
		return current.get();
	}

	/** Binds a session (null: none) to this thread; returns the one bound before. */
	public static Session bind(Session s)
	{
		Session old = current.get();
		current.set(s);
		return old;
	}

	/** Throws a checked exception undeclared, as native code can. */
	@SuppressWarnings("unchecked")
	public static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E
	{
		throw (E) t;
	}

	/** Calls DO label^routine(args) or $$label^routine(args): a public static method label(String[]) of class routines.ROUTINE ('%' and '.' become '_'). */
	public static Object call(String label, String routine, String[] args)
	{
		String name = Kernel.class.getPackageName() + ".routines." + routine.replace('%', '_').replace('.', '_');
		try
		{
			return Class.forName(name).getMethod(label.replace('%', '_'), String[].class).invoke(null, (Object) args);
		}
		catch (ReflectiveOperationException e)
		{
			Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			Session s = current();
			if (t == e && s != null)
				throw s.fail(ERROR, "<NOLINE> " + label + "^" + routine);
			throw sneaky(t);
		}
	}

	// ---- values and subscripts

	private static final Pattern NUMBER = Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/** A subscript as stored: numbers and canonical numeric strings as Double, other strings as they are. */
	public static Object key(Object s)
	{
		if (s instanceof Number)
			return ((Number) s).doubleValue();
		String t = String.valueOf(s);
		Matcher m = NUMBER.matcher(t);
		if (m.find() && m.end() == t.length())
		{
			Double d = Double.valueOf(t);
			if (text(d).equals(t))
				return d;
		}
		return t;
	}

	/** A value or subscript as text; numbers canonical (no trailing zeros), bytes as Latin-1. */
	public static String text(Object v)
	{
		if (v instanceof Double || v instanceof Float)
		{
			double d = ((Number) v).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		if (v instanceof byte[])
			return new String((byte[]) v, java.nio.charset.StandardCharsets.ISO_8859_1);
		return v == null ? null : v.toString();
	}

	/** A value as a number: its leading numeric part, 0 where there is none. */
	public static double num(Object v)
	{
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		Matcher m = NUMBER.matcher(text(v) == null ? "" : text(v));
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	static Object[] path(Object[] p)
	{
		Object[] k = new Object[p.length];
		for (int i = 0; i < p.length; i++)
			k[i] = i == 0 ? p[0] : key(p[i]);
		return k;
	}

	/**
	 * A session: a namespace, a transaction level with its undo journal, locks held. Paths are a
	 * global name then subscripts. Reads and writes go through the synchronized kernel.
	 */
	public static final class Session
	{
		public String ns;
		final BiFunction<String, String, Exception> errors;
		int level;
		final ArrayDeque<Runnable> undo = new ArrayDeque<>();
		final ArrayDeque<Integer> marks = new ArrayDeque<>();
		final List<Runnable> deferred = new ArrayList<>();

		Session(String ns, BiFunction<String, String, Exception> errors)
		{
			this.ns = ns.toUpperCase();
			this.errors = errors;
		}

		/** Throws the factory's exception for the kind (undeclared, like native code). */
		public RuntimeException fail(String kind, String message)
		{
			throw sneaky(errors.apply(kind, message));
		}

		/** Ends the session: rolls back an open transaction, releases its locks, unbinds it. */
		public void end()
		{
			rollback(0);
			unlockAll();
			if (current.get() == this)
				current.remove();
		}

		private Node find(Object[] k, boolean create)
		{
			Node n = spaces.computeIfAbsent(ns, x -> new Node());
			for (Object s : k)
			{
				if (n.kids == null)
				{
					if (!create)
						return null;
					n.kids = new TreeMap<>(ORDER);
				}
				Node c = n.kids.get(s);
				if (c == null)
				{
					if (!create)
						return null;
					n.kids.put(s, c = new Node());
				}
				n = c;
			}
			return n;
		}

		/** Puts a node (or removes it when null) and drops emptied parents. */
		private void put(Object[] k, Node node)
		{
			for (int d = k.length; d > 0; d--)
			{
				Node parent = find(Arrays.copyOf(k, d - 1), true);
				if (node != null && (node.value != null || node.kids != null && !node.kids.isEmpty()))
				{
					if (parent.kids == null)
						parent.kids = new TreeMap<>(ORDER);
					parent.kids.put(k[d - 1], node);
					return;
				}
				if (parent.kids != null)
					parent.kids.remove(k[d - 1]);
				node = parent;
			}
		}

		public Object get(Object... p)
		{
			synchronized (Kernel.class)
			{
				Node n = find(path(p), false);
				return n == null ? null : n.value;
			}
		}

		/** Sets a value; null removes the value and keeps the sub nodes. */
		public void set(Object value, Object... p)
		{
			synchronized (Kernel.class)
			{
				Object[] k = path(p);
				Node n = find(k, true);
				Object old = n.value;
				if (level > 0)
					undo.push(() -> setValue(k, old));
				setValue(k, value);
			}
		}

		private void setValue(Object[] k, Object value)
		{
			Node n = find(k, true);
			n.value = value;
			put(k, n);
		}

		/** Kills a node with its sub nodes, or only its value. */
		public void kill(boolean subtree, Object... p)
		{
			if (!subtree)
			{
				set(null, p);
				return;
			}
			synchronized (Kernel.class)
			{
				Object[] k = path(p);
				Node old = find(k, false);
				if (old == null)
					return;
				if (level > 0)
					undo.push(() -> put(k, old.copy()));
				put(k, null);
			}
		}

		/** 0 undefined, 1 value only, 10 sub nodes only, 11 both. */
		public int data(Object... p)
		{
			synchronized (Kernel.class)
			{
				Node n = find(path(p), false);
				return n == null ? 0 : (n.value != null ? 1 : 0) + (n.kids != null && !n.kids.isEmpty() ? 10 : 0);
			}
		}

		/** The subscript after (dir 1) or before (dir -1) the path's last one ("" from either end), or null. */
		public Object order(int dir, Object... p)
		{
			synchronized (Kernel.class)
			{
				Object[] k = path(p);
				Node n = find(Arrays.copyOf(k, k.length - 1), false);
				if (n == null || n.kids == null)
					return null;
				Object last = k[k.length - 1];
				if ("".equals(last))
					return n.kids.isEmpty() ? null : dir > 0 ? n.kids.firstKey() : n.kids.lastKey();
				return dir > 0 ? n.kids.higherKey(last) : n.kids.lowerKey(last);
			}
		}

		public double increment(double delta, Object... p)
		{
			synchronized (Kernel.class)
			{
				double v = num(get(p)) + delta;
				set(v, p);
				return v;
			}
		}

		// ---- transactions

		public int level()
		{
			return level;
		}

		public void tstart()
		{
			marks.push(undo.size());
			level++;
		}

		public void commit()
		{
			if (level == 0)
				throw fail(SESSION, "<COMMAND> no transaction to commit");
			marks.pop();
			if (--level == 0)
				endTransaction();
		}

		/** Rolls back the innermost levels (0 or more than there are: all), undoing their changes. */
		public void rollback(int levels)
		{
			synchronized (Kernel.class)
			{
				for (int n = levels <= 0 || levels > level ? level : levels; n > 0; n--)
				{
					level--;
					for (int m = marks.pop(); undo.size() > m; )
						undo.pop().run();
				}
				if (level == 0)
					endTransaction();
			}
		}

		private void endTransaction()
		{
			undo.clear();
			deferred.forEach(Runnable::run);
			deferred.clear();
		}

		// ---- locks (a lock on a node covers its sub nodes)

		private List<Object> lockKey(Object[] p)
		{
			List<Object> k = new ArrayList<>(Arrays.asList(path(p)));
			k.add(0, ns);
			return k;
		}

		private boolean conflicts(List<Object> k, boolean shared)
		{
			for (Map.Entry<List<Object>, Lock> e : locks.entrySet())
			{
				List<Object> o = e.getKey();
				int n = Math.min(o.size(), k.size());
				if (!o.subList(0, n).equals(k.subList(0, n)))
					continue;
				Lock l = e.getValue();
				if (l.exclusive != null && l.exclusive != this
						|| !shared && l.shared.keySet().stream().anyMatch(s -> s != this))
					return true;
			}
			return false;
		}

		/** Takes a lock, waiting up to timeout seconds (negative: no limit); non-incremental first releases all. */
		public void lock(boolean shared, boolean incremental, int timeout, Object... p)
		{
			synchronized (Kernel.class)
			{
				if (!incremental)
					unlockAll();
				List<Object> k = lockKey(p);
				long end = System.currentTimeMillis() + timeout * 1000L;
				while (conflicts(k, shared))
				{
					long wait = end - System.currentTimeMillis();
					if (timeout >= 0 && wait <= 0)
						throw fail(LOCK, "<LOCK TIMEOUT> " + k);
					try
					{
						Kernel.class.wait(timeout < 0 ? 0 : wait);
					}
					catch (InterruptedException e)
					{
						throw fail(LOCK, "<INTERRUPTED> " + k);
					}
				}
				Lock l = locks.computeIfAbsent(k, x -> new Lock());
				if (shared)
					l.shared.merge(this, 1, Integer::sum);
				else
				{
					l.exclusive = this;
					l.count++;
				}
			}
		}

		/** Releases one level of a lock; in a transaction, not immediate, at its end. */
		public void unlock(boolean shared, boolean immediate, Object... p)
		{
			List<Object> k = lockKey(p);
			Runnable r = () -> {
				synchronized (Kernel.class)
				{
					Lock l = locks.get(k);
					if (l == null)
						return;
					if (shared)
						l.shared.computeIfPresent(this, (s, n) -> n > 1 ? n - 1 : null);
					else if (l.exclusive == this && --l.count == 0)
						l.exclusive = null;
					if (l.exclusive == null && l.shared.isEmpty())
						locks.remove(k);
					Kernel.class.notifyAll();
				}
			};
			if (level > 0 && !immediate)
				deferred.add(r);
			else
				r.run();
		}

		public void unlockAll()
		{
			synchronized (Kernel.class)
			{
				locks.values().removeIf(l -> {
					l.shared.remove(this);
					if (l.exclusive == this)
					{
						l.exclusive = null;
						l.count = 0;
					}
					return l.exclusive == null && l.shared.isEmpty();
				});
				Kernel.class.notifyAll();
			}
		}
	}
}
