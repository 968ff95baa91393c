package com.selberix.xep.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Java field stored by an event: its name, its position (from 1) in the message and whether it
 * is indexed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Field {
	String name();

	int position();

	boolean index() default false;
}
