package com.selberix.xep.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An index over one or more fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
	String name();

	String[] fields();
}
