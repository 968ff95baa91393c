package com.selberix.xep.internal;

import com.selberix.xep.XEPException;

/**
 * Values of persisted fields.
 */
public final class TypeMap {

	private TypeMap() {
	}

	/** The object's id key values in key order (null when the class has none); a null key is refused unless nullable. */
	public static Object[] getIdValues(Object object, ClassInfo classInfo, boolean nullable) {
		if (classInfo.idKeys == null)
			return null;
		Object[] values = new Object[classInfo.idKeys.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = get(classInfo.idKeys[i], object);
			if (values[i] == null && !nullable)
				throw new XEPException("Id key " + classInfo.idKeys[i].getName() + " is null.");
		}
		return values;
	}

	/** The keys as the server reads an id: each value quoted, commas between. */
	public static String idString(Object[] idKeys) {
		StringBuilder s = new StringBuilder();
		for (Object k : idKeys)
			s.append(s.length() == 0 ? "\"" : ",\"").append(k).append('"');
		return s.toString();
	}

	static Object get(java.lang.reflect.Field f, Object object) {
		try {
			return f.get(object);
		} catch (IllegalAccessException e) {
			throw new XEPException(e);
		}
	}

	/** A list value as the field's type: numbers narrowed, 0/1 as boolean, a one-char string as char. */
	static Object convert(Class<?> t, Object v) {
		if (v instanceof Number) {
			Number n = (Number) v;
			if (t == int.class || t == Integer.class) return n.intValue();
			if (t == long.class || t == Long.class) return n.longValue();
			if (t == short.class || t == Short.class) return n.shortValue();
			if (t == byte.class || t == Byte.class) return n.byteValue();
			if (t == float.class || t == Float.class) return n.floatValue();
			if (t == double.class || t == Double.class) return n.doubleValue();
			if (t == boolean.class || t == Boolean.class) return n.longValue() != 0;
			if (t == String.class) return v.toString();
		} else if ((t == char.class || t == Character.class) && v instanceof String && !((String) v).isEmpty()) {
			return ((String) v).charAt(0);
		}
		return v;
	}
}
