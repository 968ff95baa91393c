/*
 * Represents a reference to a node in a native store, addressed by a name and an ordered list of
 * subscripts. Almost every method forwards to a native method and passes the handle in __impl.
 * Values, subscript-and-value pairs and queries come back as handles wrapped in MDSValueJNI,
 * MDSSubscriptAndValueJNI and MDSQueryJNI. Java keeps its own subscript count in __subscriptCount:
 * the subscript getters and setters check it before any native call, and addSubscript,
 * setSubscript, setSubscriptCount and clone update it. The lock methods turn their booleans into a
 * bit mask of the CACHE_LOCK constants.
 */
package com.selberix.mds.jni;

import com.selberix.mds.MDSException;
import com.selberix.mds.MDSIterator;
import com.selberix.mds.MDSLockException;
import com.selberix.mds.MDSSubscriptAndValue;
import com.selberix.mds.MDSUndefinedException;
import com.selberix.mds.MDSValue;
import com.selberix.mds.internal.MDSNodeReferenceInternal;
import com.selberix.mds.internal.MDSQuery;

public class MDSNodeReferenceJNI
implements MDSNodeReferenceInternal
{
	static {
		// No library is loaded in this class, so a library providing this native has to be loaded
		// before the class initializes, or the call throws UnsatisfiedLinkError.
		initWrapperClasses();
	}
	
	private static native void initWrapperClasses();
	
	public MDSNodeReferenceJNI() {
		initImpl();
		// A new reference starts with no subscripts, and every position check below compares
		// against this count.
		__subscriptCount = 0;
	}
	
	public MDSNodeReferenceJNI(String name) {
		initImpl(name);
		__subscriptCount = 0;
	}
	
	native void initImpl();
	native void initImpl(String name);

	native void setNameImpl(long impl, String name);

	native void cleanupImpl(long impl);
	
	native long getImpl(long impl);
	native String getStringImpl(long impl) throws MDSUndefinedException;
	native int getIntImpl(long impl) throws MDSUndefinedException;
	native double getDoubleImpl(long impl) throws MDSUndefinedException;
	native byte[] getByteArrayImpl(long impl) throws MDSUndefinedException;
	native void setStringImpl(long impl, String value);
	native void setIntImpl(long impl, int value);
	native void setDoubleImpl(long impl, double value);
	native void setByteArrayImpl(long impl, byte[] value);
	
	native void addSubscriptImpl(long impl, int subscript);
	native void addSubscriptImpl(long impl, double subscript);
	native void addSubscriptImpl(long impl, String subscript);

	native void setSubscriptImpl(long impl, int position, int value);
	native void setSubscriptImpl(long impl, int position, double value);
	native void setSubscriptImpl(long impl, int position, String value);
	
	native void setSubscriptCountImpl(long impl, int subscriptCount);

	native int getIntSubscriptImpl(long impl, int position);
	native double getDoubleSubscriptImpl(long impl, int position);
	native String getStringSubscriptImpl(long impl, int position);
	
	native int subscriptTypeImpl(long impl, int position);
	
	native void killImpl(long impl);
	native void killNodeImpl(long impl);
	
	native int incrementImpl(long impl);
	native int incrementImpl(long impl, int delta);

	native String nextSubscriptImpl(long impl);
	native String previousSubscriptImpl(long impl);

	native long nextSubscriptAndValueImpl(long impl);
	native long previousSubscriptAndValueImpl(long impl);

	native int dataImpl(long impl);
	
	native void acquireLockImpl(long impl, int flags, int timeout);
	native void releaseLockImpl(long impl, int flags);

	native void cloneImpl(long impl);
	
	native long setNextSubNodeAsListImpl(long impl, String values, char fieldDelimiter);
	native long setNextSubNodeAsListImpl(long impl, String values);
	native long setNextSubNodeAsListImpl(long impl, String[] values);
	native long setNextSubNodeAsListImpl(long impl, Object value);
	native long setNextSubNodeAsListImpl(long impl, Object[] values);
	
	native String getDelimitedStringFromListImpl(long impl, char fieldDelimiter);
	native String getDelimitedStringFromListImpl(long impl);

	native void setAsListImpl(long impl, String values, char fieldDelimiter);
	native void setAsListImpl(long impl, String values);
	native void setAsListImpl(long impl, String[] values);
	
	native String[] getArrayFromListImpl(long impl);
	
	native void setProjectionImpl(long impl, int[] projection);
	native void setFieldDelimiterImpl(long impl, char fieldDelimiter);
	
	native long importFileImpl(long impl, String filterMask, String imageKey);
	native long importFileImpl(long impl, String directory);

	native void setTypeInfoImpl(long impl, int[] types);
	native void setTypeInfoImpl(long impl, int position, int[] types);
	
	native void setFieldNamesImpl(long impl, String prefix, String[] suffixes);
	native void setFieldNamesImpl(long impl, int position, String prefix, String[] suffixes);
	native void setFieldNamesImpl(long impl, int position, String prefix, String suffixPrefix, String[] firstSuffixes);
	
	native void setCollectionDelimiterImpl(long impl, char collectionDelimiter);
	
	native void setFilterImpl(long impl, byte[] filter);
	
	native void setArrayCardinalityImpl(long impl, int importCardinality, int numRows);
	
	native long createQueryImpl(long impl);
	
	private native void useMachineNameSubscriptImpl(long impl, boolean useIt);
	
	private native void setECPModeImpl(long impl, int level, int rangeSize);
	
	public void setName(String name)
	throws MDSException
	{
		setNameImpl(__impl, name);
	}
	
	public MDSValue get() {
		// getImpl returns a handle, not the value itself, and MDSValueJNI wraps it; unlike getInt
		// and the other getters, this method declares no checked exception.
		return new MDSValueJNI(getImpl(__impl));
	}
	
	public int getInt()
	throws MDSException
	{
		return getIntImpl(__impl);
	}
	
	public int getInt(int defaultValue)
	throws MDSException
	{
		// Only MDSUndefinedException is turned into the default, and any other MDSException still
		// propagates. Example: getInt(7) on an undefined node returns 7.
		try {
			return getIntImpl(__impl);
		} catch (MDSUndefinedException ex) {
			return defaultValue;
		}
	}
	
	public double getDouble()
	throws MDSException
	{
		return getDoubleImpl(__impl);
	}
	
	public double getDouble(double defaultValue)
	throws MDSException
	{
		// Same fallback as getInt(int): an undefined node yields defaultValue, and other errors
		// propagate.
		try {
			return getDoubleImpl(__impl);
		} catch (MDSUndefinedException ex) {
			return defaultValue;
		}
	}
	
	public String getString()
	throws MDSException
	{
		return getStringImpl(__impl);
	}

	public String getString(String defaultValue)
	throws MDSException
	{
		// Same fallback as getInt(int): an undefined node yields defaultValue, and other errors
		// propagate.
		try {
			return getStringImpl(__impl);
		} catch (MDSUndefinedException ex) {
			return defaultValue;
		}
	}

	public void set(int value)
	throws MDSException
	{
		setIntImpl(__impl, value);
	}
	
	public void set(double value)
	throws MDSException
	{
		setDoubleImpl(__impl, value);
	}
	
	public void set(String value)
	throws MDSException
	{
		setStringImpl(__impl, value);
	}
	
	public void kill()
	throws MDSException
	{
		killImpl(__impl);
	}
	
	public void killNode()
	throws MDSException
	{
		killNodeImpl(__impl);
	}
	
	public int increment()
	throws MDSException
	{
		return incrementImpl(__impl);
	}
	
	public int increment(int delta)
	throws MDSException
	{
		return incrementImpl(__impl, delta);
	}
	
	public int data()
	throws MDSException
	{
		return dataImpl(__impl);
	}
	
	public void addSubscript(int subscript)
	{
		addSubscriptImpl(__impl, subscript);
		// The count is raised only after the native call returns, so if the native side throws,
		// the Java count is left unchanged.
		__subscriptCount++;
	}
	
	public void addSubscript(double subscript)
	{
		addSubscriptImpl(__impl, subscript);
		__subscriptCount++;
	}
	
	public void addSubscript(String subscript)
	{
		addSubscriptImpl(__impl, subscript);
		__subscriptCount++;
	}
	
	public void setSubscript(int position, int value)
	throws MDSException
	{
		// Positions up to one past the current count are accepted. With 2 subscripts, position 2
		// replaces a subscript, position 3 appends one and raises the count to 3, and position 4
		// throws.
		if (position <= __subscriptCount + 1) {
			setSubscriptImpl(__impl, position, value);
			if (position == __subscriptCount + 1)
				__subscriptCount++;
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}
	
	public void setSubscript(int position, double value)
	throws MDSException
	{
		// Same range rule as the int overload: at most one past the count, and the count grows
		// when the position equals count plus one.
		if (position <= __subscriptCount + 1) {
			setSubscriptImpl(__impl, position, value);
			if (position == __subscriptCount + 1)
				__subscriptCount++;
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}
	
	public void setSubscript(int position, String value)
	throws MDSException
	{
		// Same range rule as the int overload: at most one past the count, and the count grows
		// when the position equals count plus one.
		if (position <= __subscriptCount + 1) {
			setSubscriptImpl(__impl, position, value);
			if (position == __subscriptCount + 1)
				__subscriptCount++;
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}

	public int getIntSubscript(int position)
	throws MDSException
	{
		// Reading needs an existing position, so the bound is the count itself. With 2 subscripts,
		// position 2 is read and position 3 throws.
		if (position <= __subscriptCount) {
			return getIntSubscriptImpl(__impl, position);
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}
	
	public double getDoubleSubscript(int position)
	throws MDSException
	{
		// Same bound as getIntSubscript: the position may not exceed the current count.
		if (position <= __subscriptCount) {
			return getDoubleSubscriptImpl(__impl, position);
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}
	
	public String getStringSubscript(int position)
	throws MDSException
	{
		// Same bound as getIntSubscript: the position may not exceed the current count.
		if (position <= __subscriptCount) {
			return getStringSubscriptImpl(__impl, position);
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}
	
	public int subscriptType(int position)
	throws MDSException
	{
		// Same bound as getIntSubscript, checked before asking the native side for the type.
		if (position <= __subscriptCount) {
			return subscriptTypeImpl(__impl, position);
		}
		else {
			throw new MDSException("Subscript number out of range");
		}
	}

	public int subscriptCount()
	{
		return __subscriptCount;
	}
	
	/**
	 * Only truncates. A smaller count is pushed to native code and mirrored here, an equal count
	 * does nothing, and a larger or negative one throws. With count 3, a call with 1 leaves 1.
	 */
	public void setSubscriptCount(int count)
	throws MDSException
	{
		if (count >= 0 && count < __subscriptCount) {
			setSubscriptCountImpl(__impl, count);
			__subscriptCount = count;
		}
		else if (count < 0 || count > __subscriptCount) {
			throw new MDSException("Subscript number out of range");
		}
	}

	public String nextSubscript()
	throws MDSException
	{
		return nextSubscriptImpl(__impl);
	}
	
	public String previousSubscript()
	throws MDSException
	{
		return previousSubscriptImpl(__impl);
	}
	
	public MDSSubscriptAndValue nextSubscriptAndValue()
	throws MDSException
	{
		// The native result is a handle, wrapped so the caller gets the subscript and its value as
		// one object.
		return new MDSSubscriptAndValueJNI(nextSubscriptAndValueImpl(__impl));
	}
	
	public MDSSubscriptAndValue previousSubscriptAndValue()
	throws MDSException
	{
		return new MDSSubscriptAndValueJNI(previousSubscriptAndValueImpl(__impl));
	}
	
	public MDSIterator iterator() {
		// The iterator receives this reference itself, not a clone.
		return new MDSIterator(this);
	}

	public void acquireLock(boolean shared, boolean incremental)
	throws MDSException, MDSLockException
	{
		// Example: shared and incremental gives 2 | 1 = 3, and neither gives 0. The timeout comes
		// from __defaultLockTimeout, which starts at 10.
		int flags = 0;
		if (shared)
			flags |= CACHE_LOCK_SHARED;
		if (incremental)
			flags |= CACHE_LOCK_INCREMENTAL;
		acquireLockImpl(__impl, flags, __defaultLockTimeout);
	}

	public void acquireLock(boolean shared, boolean incremental, int timeout)
	throws MDSException, MDSLockException
	{
		// Same flag mask as the two-argument overload, with the caller's timeout passed on
		// unchanged.
		int flags = 0;
		if (shared)
			flags |= CACHE_LOCK_SHARED;
		if (incremental)
			flags |= CACHE_LOCK_INCREMENTAL;
		acquireLockImpl(__impl, flags, timeout);
	}
	
	public void releaseLock(boolean shared, boolean immediate)
	throws MDSException
	{
		// Release reuses the shared bit 2 and adds 4 for immediate release, so shared and
		// immediate together give 6.
		int flags = 0;
		if (shared)
			flags |= CACHE_LOCK_SHARED;
		if (immediate)
			flags |= CACHE_LOCK_IMMEDIATE_RELEASE;
		releaseLockImpl(__impl, flags);
	}
	
	public Object clone()
	throws CloneNotSupportedException
	{
		// The copy is built with the no-argument constructor rather than Object.clone. It takes
		// this count, and then cloneImpl is called on the copy with this object's handle as its
		// argument. CloneNotSupportedException is declared, but no Java code here throws it.
		MDSNodeReferenceJNI newRef = new MDSNodeReferenceJNI();
		newRef.__subscriptCount = __subscriptCount;
		newRef.cloneImpl(__impl);
		return newRef;
	}
	
	public void cleanup() {
		cleanupImpl(__impl);
	}
	
	public long setNextSubNodeAsList(String values, char fieldDelimiter)
	throws MDSException
	{
		return setNextSubNodeAsListImpl(__impl, values, fieldDelimiter);
	}

	public long setNextSubNodeAsList(String values)
	throws MDSException
	{
		return setNextSubNodeAsListImpl(__impl, values);
	}

	public long setNextSubNodeAsList(String[] values)
	throws MDSException
	{
		return setNextSubNodeAsListImpl(__impl, values);
	}
	
	public long setNextSubNodeAsList(Object value)
	throws MDSException
	{
		return setNextSubNodeAsListImpl(__impl, value);
	}

	public long setNextSubNodeAsList(Object[] values)
	throws MDSException
	{
		// Each element goes to the single-object native call in order, and only the last call's
		// result is returned, not a sum: results 2, 5 and 1 return 1. An empty array returns 0,
		// and a null array throws NullPointerException at values.length.
		long numImported = 0;
		for (int i=0; i < values.length; i++) {
			numImported = setNextSubNodeAsListImpl(__impl, values[i]);
		}
		return numImported;
	}
	
	public String getDelimitedStringFromList(char fieldDelimiter)
	throws MDSException
	{
		return getDelimitedStringFromListImpl(__impl, fieldDelimiter);
	}
	
	public String getDelimitedStringFromList()
	throws MDSException
	{
		return getDelimitedStringFromListImpl(__impl);
	}

	public void setAsList(String values, char fieldDelimiter)
	{
		setAsListImpl(__impl, values, fieldDelimiter);
	}

	public void setAsList(String values)
	throws MDSException
	{
		setAsListImpl(__impl, values);
	}

	public void setAsList(String[] values)
	{
		setAsListImpl(__impl, values);
	}

	public String[] getArrayFromList()
	throws MDSException
	{
		return getArrayFromListImpl(__impl);
	}

	public void setProjection(int[] projection)
	{
		setProjectionImpl(__impl, projection);
	}
	
	public void setFieldDelimiter(char fieldDelimiter)
	{
		setFieldDelimiterImpl(__impl, fieldDelimiter);
	}
	
	/**
	 * These take no handle, unlike the instance setters such as setFieldDelimiter.
	 */
	static public native void setDefaultTupleDelimiter(String tupleDelimiter);
	static public native void setDefaultFieldDelimiter(char fieldDelimiter);
	static public native void setDefaultCollectionDelimiter(char collectionDelimiter);
	
	public long importFile(String filterMask, String imageKey)
	throws MDSException
	{
		return importFileImpl(__impl, filterMask, imageKey);
	}

	public long importFile(String directory)
	throws MDSException
	{
		return importFileImpl(__impl, directory);
	}

	public void setTypeInfo(int[] types)
	throws MDSException
	{
		setTypeInfoImpl(__impl, types);
	}
	
	public void setTypeInfo(int position, int[] types)
	throws MDSException
	{
		setTypeInfoImpl(__impl, position, types);
	}
	
	public void setFieldNames(String prefix, String[] suffixes)
	throws MDSException
	{
		setFieldNamesImpl(__impl, prefix, suffixes);
	}
	
	public void setFieldNames(int position, String prefix, String[] suffixes)
	throws MDSException
	{
		setFieldNamesImpl(__impl, position, prefix, suffixes);
	}
	
	public void setFieldNames(int position, String prefix, String suffixPrefix, String[] firstSuffixes)
	throws MDSException
	{
		setFieldNamesImpl(__impl, position, prefix, suffixPrefix, firstSuffixes);
	}
	
	public void setCollectionDelimiter(char collectionDelimiter)
	throws MDSException
	{
		setCollectionDelimiterImpl(__impl, collectionDelimiter);
	}

	public void setFilter(byte[] filter)
	throws MDSException
	{
		setFilterImpl(__impl, filter);
	}

	public void setArrayCardinality(int importCardinality, int numRows)
	throws MDSException
	{
		setArrayCardinalityImpl(__impl, importCardinality, numRows);
	}
	
	public void set(byte[] value)
	throws MDSException
	{
		setByteArrayImpl(__impl, value);
	}
	
	public byte[] getByteArray()
	throws MDSException 
	{
		return getByteArrayImpl(__impl);
	}
	
	public MDSQuery createQuery()
	throws MDSException
	{
		// The query handle is handed to MDSQueryJNI through its package-private constructor.
		return new MDSQueryJNI(createQueryImpl(__impl));
	}
	
	public void useMachineNameSubscript(boolean useIt) {
		useMachineNameSubscriptImpl(__impl, useIt);
	}

	public void setECPMode(int level) {
		// Same as the two-argument form with rangeSize 1000000.
		setECPModeImpl(__impl, level, defaultECPModeRangeSize);
	}
	
	public void setECPMode(int level, int rangeSize) {
		setECPModeImpl(__impl, level, rangeSize);
	}
		
	
	private final static int defaultECPModeRangeSize = 1000000;
	
	/**
	 * Timeout for acquireLock calls that give none; being static, it is shared by all references.
	 */
	private static int __defaultLockTimeout = 10;
	/**
	 * Handle passed to every native instance method; no Java code in this class assigns it.
	 */
	private long __impl;
	/**
	 * Subscript count as tracked by this class. It is raised by addSubscript and by an appending
	 * setSubscript, lowered only by setSubscriptCount, and copied by clone.
	 */
	private int __subscriptCount;
	
	/**
	 * Distinct bit values, so any combination can be ORed into the flags argument of the lock
	 * natives.
	 */
	private static final int CACHE_LOCK_INCREMENTAL = 1;
	private static final int CACHE_LOCK_SHARED = 2;
	private static final int CACHE_LOCK_IMMEDIATE_RELEASE = 4;
}
