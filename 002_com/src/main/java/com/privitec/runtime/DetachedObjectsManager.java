package com.privitec.runtime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Keeps the objects of a detached persistence context that must be updated when it is stored.
 */
public class DetachedObjectsManager {
    private final Set mDirty = Collections.newSetFromMap(new IdentityHashMap());

    public synchronized void setDirty(Object obj) {
        mDirty.add(obj);
    }

    public synchronized boolean isDirty(Object obj) {
        return mDirty.contains(obj);
    }
}
