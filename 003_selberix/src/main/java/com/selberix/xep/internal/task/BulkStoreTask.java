package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;

/**
 * Stores the records the serialize tasks hand over, as RemoteEvent's buffered bulk store does:
 * the class name, then per record (the id key text when keyed) and the record, each 4-byte length
 * prefixed, sent whenever the buffer passes about 49 MB. Empty records are skipped.
 */
public final class BulkStoreTask implements Runnable {

	private final Event event;
	private final ClassInfo classInfo;
	private final int idKeyType, total;

	public BulkStoreTask(Event event, ClassInfo classInfo, int idKeyType, int total) {
		this.event = event;
		this.classInfo = classInfo;
		this.idKeyType = idKeyType;
		this.total = total;
	}

	public void run() {
		byte[] name = classInfo.cosClassName.getBytes();
		try {
			synchronized (Util.buffer) {
				int offset = header(name), count = 0;
				for (int i = 0; i < total; i++) {
					byte[][] record;
					if (idKeyType == 1) {
						while ((record = event.parallelInsertMap.remove(i)) == null)
							Thread.yield();
					} else {
						record = new byte[][] {null, event.parallelInsertQueue.take()};
					}
					if (record[1].length == 0)
						continue;
					if (record[0] != null)
						offset = put(record[0], offset);
					offset = put(record[1], offset);
					count++;
					if (offset > 49000000) {
						Util.remoteBulkStore(event.persister.jdbcConnection, Util.buffer, count, offset, idKeyType);
						offset = header(name);
						count = 0;
					}
				}
				Util.remoteBulkStore(event.persister.jdbcConnection, Util.buffer, count, offset, idKeyType);
			}
		} catch (InterruptedException e) {
			throw new XEPException(e);
		}
	}

	private static int header(byte[] name) {
		return put(name, 0);
	}

	private static int put(byte[] bytes, int offset) {
		offset = Util.set4ByteInt(bytes.length, offset);
		System.arraycopy(bytes, 0, Util.buffer, offset, bytes.length);
		return offset + bytes.length;
	}
}
