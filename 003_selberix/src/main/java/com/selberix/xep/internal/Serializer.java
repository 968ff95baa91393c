package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;

/**
 * Writes an object's stored fields into a list, one element each in record order.
 */
public final class Serializer {

	private Serializer() {
	}

	public static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, VList vList) {
		for (java.lang.reflect.Field f : classInfo.fields)
			vList.append(TypeMap.get(f, object));
	}
}
