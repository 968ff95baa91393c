/*
 * Stores and reads serialized object records through a node reference that the persister hands out
 * per class, so every operation first calls persister.getNode with the class held in the given
 * ClassInfo. A record is addressed by a long id, by an array of id values used as subscripts, or
 * by a new id that the node assigns when the record is appended. The bulk methods walk parallel
 * inputs where objects[i] pairs with bas.get(i).
 */
package com.selberix.xep;

import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.TypeMap;

import java.util.List;

class LocalEvent extends Event {
    LocalEvent(EventPersister p, String cn, int im) {
        super(p, cn, im);
    }

    byte[] getData(ClassInfo classInfo, long id) {
        return persister.getNode(classInfo.clazz).getBytes(Long.valueOf(id));
    }

    public byte[] getData(ClassInfo classInfo, Object[] ids) {
        return persister.getNode(classInfo.clazz).getBytes(ids);
    }

    public boolean exists(ClassInfo classInfo, Object[] idValues) {
        return persister.getNode(classInfo.clazz).exists(idValues);
    }

    public final void setData(ClassInfo classInfo, byte[] data, int length, Object[] subscripts) {
        persister.getNode(classInfo.clazz).setFromRegion(data, 0, length, subscripts);
    }

    /**
     * Appends the first length bytes of data as the next subnode and returns the id the node
     * assigned to it.
     */
    final long setData(ClassInfo classInfo, byte[] data, int length) {
        return persister.getNode(classInfo.clazz).setNextSubNode(data, 0, length);
    }
    
    final long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> bas) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        int len = objects.length;
        long ids[] = new long[len];
        // index mode 2: objects are inserted one by one so indices are maintained
        if (indexMode == 2 && classInfo.indexCount > 0) {
            for (int i=0; i<len; i++) {
                // Looks up class info again whenever an element's class differs from the previous
                // one, so a mixed array inserts each object under its own class name.
                if (classInfo == null || (classInfo.clazz != objects[i].getClass())) {
                    classInfo = persister.getClassInfo(objects[i].getClass());
                }
                ids[i] = persister.insertObject(classInfo.cosClassName, bas.get(i));
            }
        } else {
            // Otherwise every record is appended under the node fetched for the class passed in,
            // with no per-object class lookup.
            for (int i=0; i<len; i++) {
                byte[] ba = bas.get(i);
                ids[i] = node.setNextSubNode(ba, 0, ba.length);
            }
        }
        // ids[i] is the id of objects[i]; both arrays go to setGeneratedKeys in the same order.
        setGeneratedKeys(classInfo, objects, ids);
        return ids;
    }

    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> bas) {
        NodeReferenceJNIInternal node = persister.getNode(classInfo.clazz);
        for (int i=0; i<objects.length; i++) {
            if (classInfo == null || (classInfo.clazz != objects[i].getClass())) {
                classInfo = persister.getClassInfo(objects[i].getClass());
            }
            byte[] ba = bas.get(i);
            // Each record is written at the subscripts formed from that object's id values, so
            // nothing is returned.
            node.setFromRegion(ba, 0, ba.length, TypeMap.getIdValues(objects[i], classInfo, false));
        }
    }
}
