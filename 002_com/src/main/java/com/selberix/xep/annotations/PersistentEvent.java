package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an event of the annotated class: its name ("Package.Table"), the message fields stored
 * with their positions, the indices and a filter that a message must pass to be stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(PersistentEvents.class)
public @interface PersistentEvent {
	String name();

	Field[] fields() default {};

	Index[] index() default {};

	String filter() default "";
}
