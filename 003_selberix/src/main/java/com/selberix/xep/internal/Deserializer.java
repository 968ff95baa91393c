package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reads a record written by Serializer back into an object.
 */
public final class Deserializer {

	private Deserializer() {
	}

	/** Sets the object's stored fields from the list's elements, as far as the record goes. */
	public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, VList vList, Object object) {
		try {
			for (Field f : classInfo.fields) {
				if (vList.atEnd())
					break;
				Object v = TypeMap.convert(f.getType(), vList.getObject());
				if (v != null || !f.getType().isPrimitive())
					f.set(object, v);
			}
			return object;
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new XEPException(e);
		}
	}

	/** A new object of the class, made by its no-argument constructor. */
	public static Object createObject(EventPersister persister, Class<?> clazz) {
		try {
			Constructor<?> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new XEPException(e);
		}
	}
}
