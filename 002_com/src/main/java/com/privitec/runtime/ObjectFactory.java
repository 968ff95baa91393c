/*
 * Hands out one reflection-based helper per class and keeps a process-wide set of shadow objects.
 * CacheObjectManager.getHelper asks for the helper of an object's class.
 * CacheObjectManager.getReference marks each new empty instance with addShadow, and
 * isUnswizzledShadow later reports such instances. Each helper reads and writes fields by their
 * number in the class's field array and finds the id and version fields by their annotations.
 */
package com.privitec.runtime;

import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import jakarta.persistence.Id;
import jakarta.persistence.Version;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Gives each class its helper, which reads and writes fields by number through reflection, and
 * tells the shadows: objects standing for a stored object whose fields were never loaded.
 */
public class ObjectFactory {
    /**
     * Backed by a WeakHashMap, so a shadow drops out once nothing else holds it; the synchronized
     * wrapper lets the static methods run from any thread.
     */
    private static final Set SHADOWS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));

    /**
     * Helpers are built lazily and cached per class under getHelper's lock; each factory, and so
     * each CacheObjectManager, keeps its own cache.
     */
    private final Map mHelpers = new HashMap();

    /**
     * The helper of the class; helpers work by reflection, so none is loaded through the loader.
     */
    public synchronized JalapenoHelperInterface getHelper(CacheClass cacheClass, ClassLoader loader) {
        JalapenoHelperInterface helper = (JalapenoHelperInterface)mHelpers.get(cacheClass);
        if (helper == null) {
            helper = new ReflectionHelper(cacheClass);
            mHelpers.put(cacheClass, helper);
        }
        return helper;
    }

    public static boolean isUnswizzledShadow(Object o) {
        return SHADOWS.contains(o);
    }

    static void addShadow(Object o) {
        SHADOWS.add(o);
    }

    private static class ReflectionHelper extends JalapenoBasicHelper {
        private final CacheField[] mFields;

        ReflectionHelper(CacheClass cacheClass) {
            super(cacheClass);
            mFields = cacheClass.getFields();
        }

        /**
         * Turns access checks off on every call so that private fields work; the index must lie
         * within the class's field array.
         */
        private Field field(int index) {
            Field f = mFields[index].getJavaField();
            f.setAccessible(true);
            return f;
        }

        /**
         * Returns the first field that carries the annotation, or null if none does. It looks the
         * field up again by getII, so each field's getII must equal its position in the array.
         * Nothing is cached, so every id or version call scans the fields again.
         */
        private Field annotated(Class annotation) {
            for (CacheField f : mFields) {
                if (f.getJavaField().isAnnotationPresent(annotation)) {
                    return field(f.getII());
                }
            }
            return null;
        }

        public void set(Object obj, int index, Object value) throws Exception {
            field(index).set(obj, value);
        }

        public Object get(Object obj, int index) throws Exception {
            return field(index).get(obj);
        }

        public Serializable getPojoId(Object obj) throws Exception {
            Field f = annotated(Id.class);
            return f == null ? null : (Serializable)f.get(obj);
        }

        /**
         * Returns false and changes nothing when the class has no Id field.
         */
        public boolean setPojoId(Object obj, Serializable ser) throws Exception {
            Field f = annotated(Id.class);
            if (f != null) {
                f.set(obj, ser);
            }
            return f != null;
        }

        public Object getVersionProperty(Object obj) throws Exception {
            Field f = annotated(Version.class);
            return f == null ? null : f.get(obj);
        }

        public void setVersionProperty(Object obj, Object versionProperty) throws Exception {
            Field f = annotated(Version.class);
            if (f != null) {
                f.set(obj, versionProperty);
            }
        }

        public boolean hasIdPlaceholder() {
            return annotated(Id.class) != null;
        }
    }
}
