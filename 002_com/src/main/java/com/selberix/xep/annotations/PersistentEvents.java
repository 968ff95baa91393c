/*
 * Container that Java needs so @PersistentEvent can be repeated on one class; reflection finds the
 * repeated events through value.
 */
package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several events declared on one class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentEvents {
	PersistentEvent[] value();
}
