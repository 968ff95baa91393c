package com.selberix.xep;

/**
 * Names the class that implements an interface-typed field of a persisted class.
 */
public interface InterfaceResolver {

    Class<?> getImplementationClass(Class<?> declaringClass, String fieldName, Class<?> interfaceClass);
}
