package com.privitec.runtime;

import com.privitec.ObjectManager;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Object manager of a persistence context: keeps the ids of the saved objects and gives the class
 * metadata and helpers of its objects.
 */
public class CacheObjectManager implements ObjectManager {
    private final Map mIds = new IdentityHashMap();
    private final ObjectFactory mObjectFactory = new ObjectFactory();
    private final ClassLoader mClassLoader;

    public CacheObjectManager() {
        mClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public CacheObjectManager manager() {
        return this;
    }

    public ObjectFactory getObjectFactory() {
        return mObjectFactory;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public synchronized Serializable getId(Object obj) {
        return (Serializable)mIds.get(obj);
    }

    /**
     * Records the id of a saved object.
     */
    public synchronized void setId(Object obj, Serializable id) {
        mIds.put(obj, id);
    }

    /**
     * Returns a shadow of the stored object of the class with the id: an empty instance, not
     * loaded.
     */
    public Object getReference(Class cls, Serializable id) throws Exception {
        java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        Object o = c.newInstance();
        setId(o, id);
        ObjectFactory.addShadow(o);
        return o;
    }

    public CacheClass findImplementation(Class cls) {
        return CacheClass.of(cls);
    }

    public JalapenoHelperInterface getHelper(Object obj) {
        return mObjectFactory.getHelper(findImplementation(obj.getClass()), mClassLoader);
    }

    /**
     * The field of the element class that refers back to the owner of a relationship collection.
     */
    public CacheField getInverseField(CacheField field) throws CacheException {
        OneToMany rel = field.getJavaField().getAnnotation(OneToMany.class);
        String name = rel == null ? "" : rel.mappedBy();
        for (CacheField f : CacheClass.of(field.getElementClass()).getFields()) {
            if (f.getJavaField().getName().equals(name)) {
                return f;
            }
        }
        throw new CacheException("No inverse field '" + name + "' for relationship " + field);
    }

    /**
     * The object as stored in the context; objects here are plain Java objects, so the object
     * itself.
     */
    public static Object getDBObject(Object obj) {
        return obj;
    }
}
