package com.selberix.xep;

import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.VList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Stores and fetches objects of one Java class, locally (LocalEvent) or remotely (RemoteEvent);
 * EventPersister.getEvent gives one. An object of a class with @Id keys is stored under its keys,
 * else under the next id (set into an @Id(generated = true) field).
 */
public abstract class Event {

    public final EventPersister persister;
    public final Class<?> clazz;
    final int indexMode;
    // the parallel bulk store and fetch state (RemoteEvent and its tasks)
    public ExecutorService executor;
    public List<Callable<Object>> tasks;
    /** keyed records by object index: {id key text, record} */
    public ConcurrentHashMap<Integer, byte[][]> parallelInsertMap;
    public ArrayBlockingQueue<byte[]> parallelInsertQueue;

    Event(EventPersister p, String cn, int im) {
        persister = p;
        indexMode = im;
        try {
            clazz = Class.forName(cn, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new XEPException(e);
        }
    }

    abstract byte[] getData(ClassInfo classInfo, long id);

    abstract byte[] getData(ClassInfo classInfo, Object[] ids);

    abstract boolean exists(ClassInfo classInfo, Object[] ids);

    abstract void setData(ClassInfo classInfo, byte[] data, int length, Object[] idKeys);

    abstract long setData(ClassInfo classInfo, byte[] data, int length);

    abstract long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> bas);

    abstract void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> bas);

    void bulkStore(Object[] objects, int splitFactor) {
        store(objects);
    }

    public void store(Object object) {
        if (object == null)
            throw new XEPException("Cannot store null object.");
        ClassInfo classInfo = persister.getClassInfo(object.getClass());
        VList list = persister.getList();
        Serializer.writeObject(this, persister, object, classInfo, list);
        if (classInfo.idKeys != null) {
            setData(classInfo, list.getData(), list.getLength(), TypeMap.getIdValues(object, classInfo, false));
        } else {
            long id = setData(classInfo, list.getData(), list.getLength());
            setGeneratedKeys(classInfo, new Object[] {object}, new long[] {id});
        }
        persister.recycleList(list);
    }

    /** Stores the objects, each serialized by its own class; ids are given to a generated key. */
    public void store(Object[] objects) {
        refuseNulls(objects);
        if (objects.length == 0)
            return;
        ClassInfo first = persister.getClassInfo(clazz), classInfo = first;
        List<byte[]> bas = new ArrayList<>(objects.length);
        VList list = persister.getList();
        for (int i = 0; i < objects.length; i++) {
            if (classInfo.clazz != objects[i].getClass())
                classInfo = persister.getClassInfo(objects[i].getClass());
            Serializer.writeObject(this, persister, objects[i], classInfo, list);
            bas.add(list.copyData());
            list.clear();
        }
        persister.recycleList(list);
        if (first.idKeys != null)
            setDataBulkIdsAsync(first, objects, bas);
        else
            setDataBulk(first, objects, bas);
    }

    /** Remote: splitFactor 1 stores in one buffered run, more serializes in splitFactor-1 threads while one stores; ids are not given back. Local: as store(objects). */
    public void store(Object[] objects, int splitFactor) {
        refuseNulls(objects);
        bulkStore(objects, splitFactor);
    }

    /** Refuses a null array, or an array holding a null object, before anything is stored. */
    private static void refuseNulls(Object[] objects) {
        if (objects == null)
            throw new XEPException("Cannot store null object array.");
        for (int i = 0; i < objects.length; i++)
            if (objects[i] == null)
                throw new XEPException("Cannot store null object: object # " + i + " is null.");
    }

    /** The object stored under a generated id, or null. */
    public Object getObject(long id) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        Object object = read(classInfo, getData(classInfo, id));
        if (object != null && classInfo.generatedKeyField != null)
            setKey(classInfo.generatedKeyField, object, id);
        return object;
    }

    /** The object stored under the id keys, or null. */
    public Object getObject(Object... idKeys) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        return read(classInfo, getData(classInfo, idKeys));
    }

    public boolean contains(Object... idKeys) {
        return exists(persister.getClassInfo(clazz), idKeys);
    }

    /** Remote only: the objects with the given ids (none given: all with one-subscript ids), deserialized by splitFactor threads. */
    public Object[] getObjects(int splitFactor, Object... ids) {
        if (!(this instanceof RemoteEvent))
            throw new XEPException("Parallel fetch needs a remote connection.");
        return ((RemoteEvent) this).remoteBulkFetch(persister.jdbcConnection, 1000, persister.getClassInfo(clazz), null, ids, splitFactor);
    }

    private Object read(ClassInfo classInfo, byte[] data) {
        if (data == null || data.length == 0)
            return null;
        VList list = persister.getList(data);
        return Deserializer.readObject(this, persister, classInfo, list, Deserializer.createObject(persister, clazz));
    }

    /** Sets each object's generated key field (of its own class) to its id. */
    void setGeneratedKeys(ClassInfo classInfo, Object[] objects, long[] ids) {
        for (int i = 0; i < objects.length; i++) {
            Field f = persister.getClassInfo(objects[i].getClass()).generatedKeyField;
            if (f != null)
                setKey(f, objects[i], ids[i]);
        }
    }

    private static void setKey(Field f, Object object, long id) {
        try {
            f.set(object, id);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new XEPException(e);
        }
    }
}
