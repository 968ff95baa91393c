/*
 * Stand-in for the server's globals library globalsjni: the generated C glue (GlueGen) calls these
 * methods, one per native method of GlobalsConnectionJNI(Internal) and NodeReferenceJNI(Internal),
 * with the calling object first. A connection is a Kernel session; a node reference works on its
 * connection's session (threading model 2: the session of the model-2 connection made last). A class
 * node reference for class C is the global ^CD (^CD holds the last id, ^CD(id) the objects, as in
 * LcbGlue); an object's fields (superclass first, no static or transient ones) are a list (SysList).
 * The node's lists and imports are MdsGlue's, which this class extends.
 */
package com.selberix.kernel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.globals.internal.GlobalsConnectionJNI;
import com.selberix.globals.internal.NodeReferenceJNI;
import com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.kernel.Kernel.Session;
import com.selberix.xep.internal.metadata.TypeInfo;

final class GlobalsGlue extends MdsGlue
{
	/** The connection of threading model 2 that node references without a handle use. */
	static Conn shared;

	static final class Conn
	{
		final boolean threadSpecific;
		Session s;

		Conn(boolean threadSpecific)
		{
			this.threadSpecific = threadSpecific;
		}
	}

	/** A node reference: connection (or own namespace session); its current object id is the id stored last. */
	static final class Ref extends MdsGlue.Ref
	{
		Conn conn;
		Session own;

		Session s()
		{
			Session s = own != null ? own : conn.s;
			if (s == null)
				throw new GlobalsException("Not connected");
			return s;
		}
	}

	static Exception error(String kind, String message)
	{
		return new GlobalsException(message);
	}

	static Ref ref(long impl)
	{
		return Kernel.object(impl);
	}

	// ---- GlobalsConnectionJNI(Internal)

	static long initImpl(GlobalsConnectionJNI self)
	{
		return Kernel.handle(new Conn(self.getSessionType() == 2));
	}

	static void connectImpl(GlobalsConnectionJNI self, long impl, String namespace, String user, String password)
	{
		Conn c = Kernel.object(impl);
		if (c.s != null)
			c.s.end();
		c.s = new Session(namespace, GlobalsGlue::error);
		if (!c.threadSpecific)
			shared = c;
	}

	static void closeImpl(GlobalsConnectionJNI self, long impl)
	{
		Conn c = Kernel.drop(impl);
		if (c.s != null)
			c.s.end();
		c.s = null;
		if (shared == c)
			shared = null;
	}

	/** Runs label^routine with the connection's session bound to this thread. */
	static Object call(long impl, String label, String routine, String[] args)
	{
		Session old = Kernel.bind(Kernel.<Conn>object(impl).s);
		try
		{
			return Kernel.call(label, routine, args);
		}
		finally
		{
			Kernel.bind(old);
		}
	}

	static void callCOSProcedureImpl(GlobalsConnectionJNIInternal self, long impl, String label, String routine, String[] args)
	{
		call(impl, label, routine, args);
	}

	static String callCOSFunctionImpl(GlobalsConnectionJNIInternal self, long impl, String label, String routine, String[] args)
	{
		return Kernel.text(call(impl, label, routine, args));
	}

	// ---- NodeReferenceJNI: handle, temporary subscripts, values

	static long initImpl(NodeReferenceJNI self, long connection, String name)
	{
		Ref r = new Ref();
		r.conn = connection == 0 ? shared : Kernel.object(connection);
		if (r.conn == null)
			throw new GlobalsException("Not connected");
		r.name = name;
		return Kernel.handle(r);
	}

	static void appendSubscriptsImpl(NodeReferenceJNI self, long impl, Object[] subscripts)
	{
		Ref r = ref(impl);
		for (Object s : subscripts)
		{
			if (s == null || "".equals(s))
				throw r.s().fail(Kernel.ERROR, "<SUBSCRIPT> null subscript after ^" + r.name + r.subs);
			r.subs.add(Kernel.key(s));
		}
	}

	static void setSubscriptCountImpl(NodeReferenceJNI self, long impl, int count)
	{
		List<Object> subs = ref(impl).subs;
		if (count < 0 || count > subs.size())
			throw ref(impl).s().fail(Kernel.ERROR, "<SUBSCRIPT> count " + count);
		subs.subList(count, subs.size()).clear();
	}

	static byte[] getBytesImpl(NodeReferenceJNI self, long impl)
	{
		Object v = ref(impl).s().get(ref(impl).path());
		return v == null || v instanceof byte[] ? (byte[]) v : Kernel.text(v).getBytes(StandardCharsets.UTF_8);
	}

	static int dataImpl(NodeReferenceJNI self, long impl)
	{
		return ref(impl).s().data(ref(impl).path());
	}

	// ---- NodeReferenceJNIInternal

	static void initClassNodeReferenceImpl(NodeReferenceJNIInternal self, long impl, String className)
	{
		ref(impl).name = className + "D";
	}

	static void setNameNoValidateImpl(NodeReferenceJNIInternal self, long impl, String name)
	{
		ref(impl).name = name;
	}

	static void setNamespaceImpl(NodeReferenceJNIInternal self, long impl, String namespace)
	{
		ref(impl).own = new Session(namespace, GlobalsGlue::error);
	}

	static byte[] region(Ref r, byte[] a, int offset, int length)
	{
		if (a == null || offset < 0 || length < 0 || offset > a.length - length)
			throw r.s().fail(Kernel.ERROR, "<ILLEGAL VALUE> region " + offset + "+" + length);
		return Arrays.copyOfRange(a, offset, offset + length);
	}

	static void setBytesFromRegionImpl(NodeReferenceJNIInternal self, long impl, byte[] a, int offset, int length)
	{
		Ref r = ref(impl);
		r.s().set(region(r, a, offset, length), r.path());
	}

	static long setNextSubNodeImpl(NodeReferenceJNIInternal self, long impl, byte[] a, int offset, int length)
	{
		return next(ref(impl), region(ref(impl), a, offset, length));
	}

	static long setNextSubNodeImpl(NodeReferenceJNIInternal self, long impl, ValueListImpl list)
	{
		return next(ref(impl), list.toByteArray());
	}

	// ---- lists and imports: those not here are MdsGlue's

	/** Each tuple (split by the default tuple delimiter, where set) is stored as MdsGlue.store does; the last id, 0 for none. */
	static long setNextSubNodeAsListImpl(NodeReferenceJNIInternal self, long impl, String values, char delimiter)
	{
		return tuples(ref(impl), values, tupleDelimiter, delimiter) == 0 ? 0 : ref(impl).current;
	}

	static long setNextSubNodeAsListImpl(NodeReferenceJNIInternal self, long impl, String values)
	{
		return setNextSubNodeAsListImpl(self, impl, values, fd(ref(impl)));
	}

	static long setNextSubNodeAsListImpl(NodeReferenceJNIInternal self, long impl, String[] values)
	{
		return store(ref(impl), values);
	}

	static long setNextSubNodeAsListImpl(NodeReferenceJNIInternal self, long impl, Object obj)
	{
		return next(ref(impl), fields(ref(impl), obj));
	}

	static void setAsListImpl(NodeReferenceJNIInternal self, long impl, Object obj)
	{
		ref(impl).s().set(list(fields(ref(impl), obj)), ref(impl).path());
	}

	/** The types of a row's fields: the element types of the type info (TypeInfo(type, fields)). */
	static void setTypeInfoImpl(NodeReferenceJNIInternal self, long impl, Object typeInfo)
	{
		try
		{
			ref(impl).types = ((TypeInfo) typeInfo).getEmbeddedType();
		}
		catch (Exception e)
		{
			throw ref(impl).s().fail(Kernel.ERROR, "<TYPE INFO> " + e.getMessage());
		}
	}

	/** The array at field position offset (from 0) takes cardinality fields. */
	static void setArrayCardinalityImpl(NodeReferenceJNIInternal self, long impl, int offset, int cardinality)
	{
		ref(impl).more.put(offset, cardinality - 1);
	}

	/** MdsGlue.importFile, tuples split by the delimiter given. */
	static long importFileImpl(NodeReferenceJNIInternal self, long impl, String path, String delimiter)
	{
		return importFile(ref(impl), path, delimiter);
	}

	// ---- objects: fields as a list under their id

	/** Fills obj's fields from the list at the id; null where none is stored. */
	static Object read(Ref r, long id, Object obj)
	{
		Object v = r.s().get(r.path(id));
		if (v == null)
			return null;
		List<Object> e = elements(r, v);
		List<Field> fs = fieldsOf(obj.getClass());
		try
		{
			for (int i = 0; i < fs.size(); i++)
				fs.get(i).set(obj, convert(fs.get(i).getType(), i < e.size() ? e.get(i) : null));
		}
		catch (ReflectiveOperationException | RuntimeException x)
		{
			throw r.s().fail(Kernel.ERROR, "<OBJECT> " + x);
		}
		return obj;
	}

	/** A list element as a field of type t. */
	static Object convert(Class<?> t, Object e)
	{
		if (e == null)
			return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
		if (t == byte[].class)
			return e instanceof byte[] ? e : Kernel.text(e).getBytes(StandardCharsets.UTF_8);
		String s = e instanceof byte[] ? new String((byte[]) e, StandardCharsets.UTF_8) : Kernel.text(e);
		switch (t.isPrimitive() || t.getPackageName().equals("java.lang") ? t.getSimpleName() : "")
		{
			case "String":
				return s;
			case "int": case "Integer":
				return (int) Kernel.num(e);
			case "long": case "Long":
				return e instanceof Long ? e : (long) Kernel.num(e);
			case "short": case "Short":
				return (short) Kernel.num(e);
			case "byte": case "Byte":
				return (byte) Kernel.num(e);
			case "double": case "Double":
				return Kernel.num(e);
			case "float": case "Float":
				return (float) Kernel.num(e);
			case "boolean": case "Boolean":
				return Kernel.num(e) != 0;
			case "char": case "Character":
				return s.isEmpty() ? '\0' : s.charAt(0);
			default:
				return e;
		}
	}

	static void updateImpl(NodeReferenceJNIInternal self, long impl, Object obj)
	{
		Ref r = ref(impl);
		if (r.current == null)
			throw r.s().fail(Kernel.ERROR, "<NO CURRENT OBJECT> ^" + r.name);
		r.s().set(list(fields(r, obj)), r.path(r.current));
	}

	static Object getObjectByIdImpl(NodeReferenceJNIInternal self, long impl, long id, Object obj)
	{
		Object o = read(ref(impl), id, obj);
		if (o != null)
			ref(impl).current = id;
		return o;
	}

	static Object getCurrentObjectImpl(NodeReferenceJNIInternal self, long impl, Object obj)
	{
		Ref r = ref(impl);
		return r.current == null ? null : read(r, r.current, obj);
	}

	static void updateObjectImpl(NodeReferenceJNIInternal self, long impl, long id, Object obj)
	{
		Ref r = ref(impl);
		r.s().set(list(fields(r, obj)), r.path(id));
		r.current = id;
	}

	static void deleteObjectImpl(NodeReferenceJNIInternal self, long impl, long id)
	{
		Ref r = ref(impl);
		r.s().kill(true, r.path(id));
		if (r.current != null && r.current == id)
			r.current = null;
	}
}
