package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.PersistentEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * What XEP knows of a persisted Java class: its server class name (the @PersistentEvent name, else
 * the Java name; "User." put before a name without a dot), its global (the class name and "D"),
 * the stored fields in record order (superclass fields first, not static or transient, not the
 * generated key), the @Id key fields, the generated key field and the @PersistentEvent indices.
 * A stored field is of a primitive type, its wrapper, String or byte[]: a record reads back no other.
 */
public final class ClassInfo {

	private static final List<Class<?>> STORED_TYPES = List.of(String.class, byte[].class, Boolean.class, Character.class,
			Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

	public final Class<?> clazz;
	public final String cosClassName;
	public final String globalName;
	public final byte[] globalNameAsBytes;
	public final Field[] fields;
	/** null when the class has no id keys */
	public final Field[] idKeys;
	public final Field generatedKeyField;
	public final int indexCount;
	private final String classText;
	private boolean loaded;

	public ClassInfo(Class<?> clazz) {
		this.clazz = clazz;
		PersistentEvent pe = clazz.getAnnotation(PersistentEvent.class);
		String name = pe != null ? pe.name() : clazz.getName().replace('$', '.');
		cosClassName = name.indexOf('.') < 0 ? "User." + name : name;
		globalName = cosClassName + "D";
		globalNameAsBytes = globalName.getBytes();
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		List<Field> stored = new ArrayList<>(), keys = new ArrayList<>();
		Field generated = null;
		StringBuilder text = new StringBuilder("Class " + cosClassName + "\n");
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic())
					continue;
				f.setAccessible(true);
				Id id = f.getAnnotation(Id.class);
				if (id != null && id.generated()) {
					generated = f;
					continue;
				}
				if (!f.getType().isPrimitive() && !STORED_TYPES.contains(f.getType()))
					throw new XEPException("Field " + f.getName() + " of " + clazz.getName() + " can't be stored: " + f.getType().getName());
				if (id != null)
					keys.add(f);
				stored.add(f);
				text.append("Property ").append(f.getName()).append('\n');
			}
		}
		Index[] index = pe != null ? pe.index() : new Index[0];
		for (Index i : index)
			text.append("Index ").append(i.name()).append(' ').append(String.join(",", i.fields())).append('\n');
		fields = stored.toArray(new Field[0]);
		idKeys = keys.isEmpty() ? null : keys.toArray(new Field[0]);
		generatedKeyField = generated;
		indexCount = index.length;
		classText = text.toString();
	}

	/** Loads the class definition (its properties and indices) into the server, once. */
	public synchronized void load(EventPersister persister) {
		if (!loaded)
			Util.loadClass(persister, classText);
		loaded = true;
	}
}
