package com.privitec.runtime;

import com.privitec.ObjectManager;

/**
 * Per-class helper: reads and writes the fields of an object by number and works out its
 * references and dependencies.
 */
public interface JalapenoHelperInterface {
    Object get(Object obj, int index) throws Exception;

    void set(Object obj, int index, Object value) throws Exception;

    Dependency prepareDependency(Object obj, ObjectManager OM, boolean bSetBackRefs) throws Exception;

    void calculateDependency(Object obj, Dependency dep, ObjectManager OM) throws Exception;
}
