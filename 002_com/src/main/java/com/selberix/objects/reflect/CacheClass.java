package com.selberix.objects.reflect;

import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored layout of a Java class, read by reflection: its non-static, non-transient fields,
 * those of its superclasses first, so that a subclass keeps the field numbers of its superclass.
 */
public class CacheClass
{
	private static final Map<Class<?>, CacheClass> CLASSES = new ConcurrentHashMap<>();

	private final Class<?> javaClass;
	private volatile CacheField[] fields;

	private CacheClass(Class<?> javaClass)
	{
		this.javaClass = javaClass;
	}

	/** The one CacheClass of a Java class. */
	public static CacheClass of(Class<?> javaClass)
	{
		return CLASSES.computeIfAbsent(javaClass, CacheClass::new);
	}

	public CacheField[] getFields()
	{
		if (fields == null)
		{
			List<Class<?>> chain = new ArrayList<>();
			for (Class<?> c = javaClass; c != null && c != Object.class; c = c.getSuperclass())
			{
				chain.add(0, c);
			}
			List<CacheField> list = new ArrayList<>();
			for (Class<?> c : chain)
			{
				for (Field f : c.getDeclaredFields())
				{
					int mod = f.getModifiers();
					if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()
						&& !f.isAnnotationPresent(Transient.class))
					{
						list.add(new CacheField(f, list.size()));
					}
				}
			}
			fields = list.toArray(new CacheField[0]);
		}
		return fields;
	}

	public String toString()
	{
		return javaClass.getName();
	}
}
