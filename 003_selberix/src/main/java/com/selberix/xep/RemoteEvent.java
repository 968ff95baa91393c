/*
 * Moves serialized objects to and from the server over the persister's JDBC connection instead of
 * a local node, addressing records by global name plus an id string. Bulk stores pack
 * length-prefixed records into the shared Util.buffer, holding its lock while they write, and send
 * the buffer in batches. The parallel store splits serialization across SerializeTask workers that
 * feed a BulkStoreTask through the insert map or queue set up here. Bulk fetch first collects
 * every returned record into parallelFetchMap keyed by position, then BulkFetchTask workers
 * deserialize index ranges into parallelFetchResults, whose sorted keys keep the results in fetch
 * order.
 */
package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;
import com.selberix.xep.internal.task.BulkFetchTask;
import com.selberix.xep.internal.task.BulkStoreTask;
import com.selberix.xep.internal.task.SerializeTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RemoteEvent extends Event {

    /**
     * Key modes sent with each bulk store: no id keys, ids taken from the object's own key fields,
     * or keys generated on store.
     */
    static int NO_ID_KEYS = 0;

    static int USER_KEYS = 1;

    static int GENERATED_KEYS = 2;

    ConcurrentSkipListMap<Integer, byte[]> parallelFetchMap;

    ConcurrentSkipListMap<Integer, Object> parallelFetchResults;

    RemoteEvent(EventPersister p, String cn, int im) {
        super(p, cn, im);
    }

    // synchronized-buffered bulk-store implementation
    final void bulkStore(Object[] objects) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        // A generated key field takes precedence over user id keys when a class has both.
        int idKeyType = NO_ID_KEYS;
        if (classInfo.generatedKeyField != null) {
            idKeyType = GENERATED_KEYS;
        } else if (classInfo.idKeys != null) {
            idKeyType = USER_KEYS;
        }

        if (objects == null) {
            throw new XEPException("Cannot store null object array.");
        }

        int offset = 0;
        int count = 0;
        VList vList = persister.getList();
        byte[] classNameBytes = classInfo.cosClassName.getBytes();
        int classNameLength = classNameBytes.length;

        synchronized (Util.buffer) {
            //  ... write class name once
            offset = Util.set4ByteInt(classNameLength, offset);
            System.arraycopy(classNameBytes, 0, Util.buffer,
                    offset, classNameLength);
            offset += classNameLength;
            for (int i=0; i<objects.length; i++) {
                Object object = objects[i];
                if (object == null) {
                    throw new XEPException("Cannot store null object: " +
                        "object # " + i + " is null.");
                }
                // Class info is looked up again when an element's class differs, so the id values
                // and serialization match each object's real class.
                if (classInfo == null || classInfo.clazz != object.getClass()) {
                    classInfo = persister.getClassInfo(object.getClass());
                }
                Serializer.writeObject(this, persister, object, classInfo, vList);
                int len = vList.getLength();
                // An object that serializes to zero bytes is skipped and not counted in the record
                // count.
                if (len != 0) {
                    // With user keys each record is preceded by its quoted id string, e.g. keys
                    // [5, "x"] give "5","x" with a 4-byte length before it.
                    if (idKeyType == USER_KEYS) {
                        String idStr =
                                this.getIdKeysAsString(TypeMap.getIdValues(object, classInfo, false));
                        byte[] idBytes = idStr.getBytes();
                        int cidLen = idBytes.length;
                        offset = Util.set4ByteInt(cidLen, offset);
                        System.arraycopy(idBytes, 0, Util.buffer,
                                offset, cidLen);
                        offset += cidLen;
                    }
                    offset = Util.set4ByteInt(len, offset);
                    System.arraycopy(vList.getData(), 0, Util.buffer,
                            offset, len);
                    offset += len;
                    count++;
                    // Once more than 49,000,000 bytes are buffered, the batch is sent and the
                    // buffer restarts with only the header, so count must be reset with it.
                    if (offset > 49000000) {
                        offset = flushBuffer(count, offset, idKeyType,
                                classNameBytes, classNameLength);
                        count = 0;
                    }
                }
                vList.clear();
            }
            persister.recycleList(vList);
            // The header alone already makes offset positive, so this final send always goes out
            // with whatever records remain.
            if (offset > 0) {
                Util.remoteBulkStore(persister.jdbcConnection, Util.buffer, count, offset, idKeyType);
            }
        }     
    }

    final void bulkStore(Object[] objects, int splitFactor) {
        if (splitFactor == 1) {
            bulkStore(objects);
            return;
        }
        int start = 0;
        // splitFactor-1 serializer tasks each take batchSize objects; e.g. 10 objects and
        // splitFactor 4 give batchSize 3 and ranges 0-2, 3-5, 6-8.
        int batchSize = objects.length/(splitFactor-1);
        int end = batchSize-1;
        ClassInfo classInfo =  persister.getClassInfo(clazz);
        int idKeyType = NO_ID_KEYS;
        if (classInfo.generatedKeyField != null) {
            idKeyType = GENERATED_KEYS;
        } else if (classInfo.idKeys != null) {
            idKeyType = USER_KEYS;
        }
        this.executor = Executors.newCachedThreadPool();
        this.tasks = new ArrayList<>();
        // With user keys the serialized records go into a map sized for all objects; otherwise
        // into a bounded queue, whose capacity must be at least 1.
        if (idKeyType == USER_KEYS) {
            this.parallelInsertMap = new ConcurrentHashMap<>(objects.length);
        } else {
            this.parallelInsertQueue = new ArrayBlockingQueue<>(Math.max(objects.length, 1));

        }
        try {
            for (int i=0; i<splitFactor-1; i++) {
                tasks.add(Executors.callable(new SerializeTask(this, classInfo,
                    objects, start, end)));
                    start = end+1;
                    end = start+batchSize-1;
            }
            // Objects left over by the integer division get one more task; in the example above it
            // covers object 9 alone.
            if (start < objects.length) {
                tasks.add(Executors.callable(new SerializeTask(this, classInfo,
                    objects, start, objects.length-1)));
            }
            // The store task is told the total object count and runs alongside the serializers,
            // sharing the map or queue through this event.
            tasks.add(Executors.callable(new BulkStoreTask(this, classInfo,
                    idKeyType, objects.length)));
            // invokeAll waits for every task, and get rethrows any task failure, which is then
            // wrapped in XEPException.
            for (Future<Object> f : this.executor.invokeAll(tasks))
                f.get();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new XEPException(ex);
        } finally {
            this.executor.shutdownNow();
        }
    }

    /**
     * The long id is sent as its decimal string, the same form a single generated id takes in the
     * key list.
     */
    byte[] getData(ClassInfo classInfo, long id) {
        return Util.remoteGetObject(persister.jdbcConnection,
                classInfo.globalName, Long.toString(id));
    }

    public byte[] getData(ClassInfo classInfo, Object[] ids) {
        return Util.remoteGetObject(persister.jdbcConnection,
                classInfo.globalName, this.getIdKeysAsString(ids));
    }

    public boolean exists(ClassInfo classInfo, Object[] ids) {
        return Util.remoteExists(persister.jdbcConnection, classInfo.globalName,
                this.getIdKeysAsString(ids));
    }

    public void setData(ClassInfo classInfo, byte[] data, int length,
            Object[] idKeys) {
        // With keys the record goes under the quoted key string; without them the call takes only
        // the global name bytes.
        if (idKeys != null) {
            Util.remoteStore(persister.jdbcConnection, classInfo.globalName,
                    this.getIdKeysAsString(idKeys), data, length);
        } else {
            Util.remoteStore(persister.jdbcConnection,
                    classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length,
                    data, length);
        }
    }

    final long setData(ClassInfo classInfo, byte[] data, int length) {
        // Only classes with a generated key field get a real id back; every other class returns 0.
        if (classInfo.generatedKeyField != null) {
            return Util.remoteStore(persister.jdbcConnection,
                    persister, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length);
        }
        Util.remoteStore(persister.jdbcConnection,
                classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length);
        return 0;
    }

    /**
     * Sends all byte arrays in one call and pairs the returned ids with the objects in array
     * order.
     */
    long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> bas) {
        long[] ids = Util.bulkRemoteStore(persister.jdbcConnection,
                persister, classInfo.globalNameAsBytes, bas);
        setGeneratedKeys(classInfo, objects, ids);
        return ids;
    }

    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects,
            List<byte[]> bas) {
        for (int i=0; i<objects.length; i++) {
            Object object = objects[i];
            if (classInfo == null ||
                    (classInfo.clazz != object.getClass())) {
                classInfo = persister.getClassInfo(object.getClass());
            }
            byte[] ba = bas.get(i);
            // Each object is stored separately at its own id values through setData.
            setData(classInfo, ba, ba.length, TypeMap.getIdValues(object, classInfo, false));
        }
    }

    /**
     * Requires at least one key, since the last element is read outside the loop; e.g. [1, "a"]
     * becomes "1","a".
     */
    private static String getIdKeysAsString(Object[] idKeys) {
        String str = "";
        for (int i=0; i<idKeys.length-1; i++) {
            str += "\"" + idKeys[i].toString() + "\",";
        }
        str += "\"" + idKeys[idKeys.length-1].toString() + "\"";
        return str;
    }

    // writes the keys as a length-prefixed, comma-separated list of quoted values
    static int writeIdKeys(Object[] idKeys, int offset) {
        // Reserves 4 bytes for the length, which is filled in only after all keys are written
        // because the total is unknown until then.
        int lenOffset = offset;
        offset += 4;
        int totalLen = 0;
        for (int i=0; i<idKeys.length; i++) {
            // Bytes 34 and 44 are the ASCII double quote and comma, giving the same text
            // getIdKeysAsString builds.
            Util.buffer[offset] = 34;
            byte[] currentKey = idKeys[i].toString().getBytes();
            int currentKeyLength = currentKey.length;
            System.arraycopy(currentKey, 0, Util.buffer, offset + 1, currentKeyLength);
            Util.buffer[offset + currentKeyLength + 1] = 34;
            // Every key but the last takes its length plus 3 bytes for two quotes and a comma;
            // e.g. keys 7 and ab give 4 + 4 = 8 bytes.
            if (i != idKeys.length -1) {
                Util.buffer[offset + currentKeyLength + 2] = 44;
                offset = offset + currentKeyLength + 3;
                totalLen = totalLen + currentKeyLength + 3;
            } else {
                offset = offset + currentKeyLength + 2;
                totalLen = totalLen + currentKeyLength + 2;
            }
        }
        // The returned offset points past the last key, not past the length field.
        Util.set4ByteInt(totalLen, lenOffset);
        return offset;
    }

    /**
     * Sends the count records held in the buffer so far, then rewrites the name header at position
     * 0 and returns the offset just after it for the next record.
     */
    int flushBuffer(int count, int offset, int idKeyType, byte[] globalNameBytes,
            int globalNameLength) {
        Util.remoteBulkStore(persister.jdbcConnection, Util.buffer, count, offset,
                idKeyType);
        offset = 0;
        offset = Util.set4ByteInt(globalNameLength, offset);
        System.arraycopy(globalNameBytes, 0, Util.buffer, offset, globalNameLength);
        return offset + globalNameLength;
    }

    /**
     * Each worker takes its own VList from the persister, so workers never share a decoding list,
     * and returns it when its range is done.
     */
    public void runBulkFetchTask(ClassInfo classInfo, int start, int end) throws Exception {
        VList vList = persister.getList();
        // The range is inclusive on both ends, and each result is stored under the same index as
        // its source bytes.
        for (int i=start; i<=end; i++) {
            vList.setAuxList(parallelFetchMap.get(i));
            parallelFetchResults.put(i, Deserializer.readObject(this, persister,
                    classInfo, vList,
                    Deserializer.createObject(persister, classInfo.clazz)));
        }
        persister.recycleList(vList);
    }

    Object[] remoteBulkFetch(CacheConnection jdbcConnection, int acn, ClassInfo classInfo,
            String sqlText, Object[] parameters, int splitFactor) {
        parallelFetchResults = new ConcurrentSkipListMap<Integer, Object>();
        parallelFetchMap = new ConcurrentSkipListMap<Integer, byte[]>();

        VList vList = persister.getList();
        int j=0;
        try {
        // The buffer lock is held only while the request is written and the chunks are split;
        // deserializing happens after it is released.
        synchronized (Util.buffer) {
            int length = Util.writeParameters(persister, classInfo.cosClassName, parameters);
            Util.writeHeader((byte) 87, length, 0, acn);
            List<byte[]> results = jdbcConnection.xepCallReturnListByteArrays(Util.buffer,
                    length);
            for (int i=0; i<results.size(); i++) {
                byte[] chunk = results.get(i);
                vList.setAuxList(chunk);
                // Records are numbered with j across all chunks, so their positions stay
                // continuous from one chunk to the next.
                while (!vList.atEnd()) {
                    parallelFetchMap.put(j, vList.getBytes());
                    j++;
                }

            vList.clear();
            }
        }

            // When no records come back, an empty array of the event's class is returned and no
            // tasks are started.
            if (parallelFetchMap.isEmpty()) {
                return (Object[])Array.newInstance(clazz, 0);
            }
            return getAllParallel(classInfo, splitFactor);
        } catch (Exception ex) {
            throw new XEPException(ex);
        } finally {
            persister.recycleList(vList);
        }
    }

    private Object[] getAllParallel(ClassInfo classInfo, int splitFactor) {
        this.executor = Executors.newCachedThreadPool();
        int size = parallelFetchMap.size();
        tasks = new ArrayList<>();
        try {
            // Here splitFactor-1 tasks take batchSize records and the last task takes the rest;
            // e.g. 10 records and splitFactor 3 give 0-2, 3-5, 6-9.
            int batchSize = size/splitFactor;
            int start = 0;
            int end = batchSize-1;
            for (int i=0; i<splitFactor-1; i++) {
                tasks.add(Executors.callable(new BulkFetchTask(this, classInfo,
                        start, end)));
                start = end+1;
                end = start+batchSize-1;
            }
            if (start < size) {
                tasks.add(Executors.callable(new BulkFetchTask(this, classInfo,
                    start, size-1)));
            }
            for (Future<Object> f : this.executor.invokeAll(tasks))
                f.get();
            // The array is typed to the class, and values() of the sorted map fills it in index
            // order.
            Object[] results = (Object[])Array.newInstance(classInfo.clazz, parallelFetchResults.size());
            parallelFetchResults.values().toArray(results);
            return results;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new XEPException(ex);
        } finally {
            this.executor.shutdownNow();
        }
    }
}
