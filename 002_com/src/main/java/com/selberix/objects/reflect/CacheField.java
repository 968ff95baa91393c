package com.selberix.objects.reflect;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * One field of a CacheClass. Reflection gives the kind of value: a collection (Collection, Map or
 * object array), a persistent reference (a class marked {@link Entity}), a serial (embedded) value
 * (a class marked {@link Embeddable}, or a field marked {@link Embedded}) or else a literal. The
 * persistence annotations tell a required reference ({@code optional = false}) and a relationship
 * collection ({@link OneToMany} with {@code mappedBy}, the inverse field of the element class).
 */
public class CacheField
{
	private final Field field;
	private final int index;
	private final boolean collection;
	/** The element class of a collection (the value class of a Map), else the field's type. */
	private final Class<?> element;

	CacheField(Field field, int index)
	{
		this.field = field;
		this.index = index;
		Class<?> t = field.getType();
		collection = Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t)
			|| (t.isArray() && !t.getComponentType().isPrimitive());
		if (t.isArray())
		{
			element = t.getComponentType();
		}
		else if (collection && field.getGenericType() instanceof ParameterizedType)
		{
			Type[] args = ((ParameterizedType)field.getGenericType()).getActualTypeArguments();
			Type a = args[args.length - 1];
			element = a instanceof Class ? (Class<?>)a
				: a instanceof ParameterizedType ? (Class<?>)((ParameterizedType)a).getRawType() : Object.class;
		}
		else
		{
			element = collection ? Object.class : t;
		}
	}

	/** The field's number in its class's fields. */
	public int getII()
	{
		return index;
	}

	public CacheClass getType()
	{
		return CacheClass.of(field.getType());
	}

	public Field getJavaField()
	{
		return field;
	}

	public Class<?> getElementClass()
	{
		return element;
	}

	public boolean isCollection()
	{
		return collection;
	}

	public boolean isRelationship()
	{
		OneToMany rel = field.getAnnotation(OneToMany.class);
		return collection && rel != null && !rel.mappedBy().isEmpty();
	}

	public boolean isPersistent()
	{
		return !collection && (field.getType().isAnnotationPresent(Entity.class)
			|| field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class));
	}

	public boolean isSerial()
	{
		return !collection && !isPersistent()
			&& (field.getType().isAnnotationPresent(Embeddable.class) || field.isAnnotationPresent(Embedded.class));
	}

	public boolean isLiteral()
	{
		return !collection && !isPersistent() && !isSerial();
	}

	public boolean isRequired()
	{
		ManyToOne many = field.getAnnotation(ManyToOne.class);
		OneToOne one = field.getAnnotation(OneToOne.class);
		return (many != null && !many.optional()) || (one != null && !one.optional());
	}

	public boolean isElementSerial()
	{
		return collection && element.isAnnotationPresent(Embeddable.class);
	}

	/** A collection of values (primitives, enums, java.* classes other than Object). */
	public boolean isElementDatatype()
	{
		return collection && element != Object.class
			&& (element.isPrimitive() || element.isEnum() || element.getName().startsWith("java."));
	}

	public String toString()
	{
		return field.getDeclaringClass().getSimpleName() + "." + field.getName();
	}
}
