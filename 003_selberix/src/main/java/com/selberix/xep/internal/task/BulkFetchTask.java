/*
 * Wraps one slice of a parallel bulk fetch as a Runnable, so an executor can run it. Run hands the
 * range to the event's runBulkFetchTask, where the work is done.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.RemoteEvent;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Deserializes the fetched records start..end (inclusive) of a parallel bulk fetch.
 */
public final class BulkFetchTask implements Runnable {

	private final RemoteEvent event;
	private final ClassInfo classInfo;
	private final int start, end;

	public BulkFetchTask(RemoteEvent event, ClassInfo classInfo, int start, int end) {
		this.event = event;
		this.classInfo = classInfo;
		this.start = start;
		this.end = end;
	}

	public void run() {
		try {
			event.runBulkFetchTask(classInfo, start, end);
		} catch (Exception e) {
			// Run cannot throw checked exceptions, so any failure leaves as an unchecked
			// XEPException. One that is already of that type is rethrown unwrapped.
			throw e instanceof XEPException ? (XEPException) e : new XEPException(e);
		}
	}
}
