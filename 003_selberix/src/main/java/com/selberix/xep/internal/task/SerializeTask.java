package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.VList;

/**
 * Serializes objects start..end (inclusive) of a parallel bulk store for BulkStoreTask: keyed
 * records (id keys, no generated key) into the event's parallelInsertMap by index, others into its
 * parallelInsertQueue. A record that fails is handed on empty, so the store task does not wait for it.
 */
public final class SerializeTask implements Runnable {

	private final Event event;
	private final ClassInfo classInfo;
	private final Object[] objects;
	private final int start, end;

	public SerializeTask(Event event, ClassInfo classInfo, Object[] objects, int start, int end) {
		this.event = event;
		this.classInfo = classInfo;
		this.objects = objects;
		this.start = start;
		this.end = end;
	}

	public void run() {
		EventPersister persister = event.persister;
		boolean keyed = classInfo.generatedKeyField == null && classInfo.idKeys != null;
		VList list = persister.getList();
		ClassInfo info = classInfo;
		int i = start;
		try {
			for (; i <= end; i++) {
				Object object = objects[i];
				if (object == null)
					throw new XEPException("Cannot store null object: object # " + i + " is null.");
				if (info.clazz != object.getClass())
					info = persister.getClassInfo(object.getClass());
				Serializer.writeObject(event, persister, object, info, list);
				byte[] data = list.copyData();
				list.clear();
				if (keyed)
					event.parallelInsertMap.put(i, new byte[][] {TypeMap.idString(TypeMap.getIdValues(object, info, false)).getBytes(), data});
				else
					event.parallelInsertQueue.add(data);
			}
		} finally {
			for (; i <= end; i++) {
				if (keyed)
					event.parallelInsertMap.put(i, new byte[][] {new byte[0], new byte[0]});
				else
					event.parallelInsertQueue.add(new byte[0]);
			}
			persister.recycleList(list);
		}
	}
}
