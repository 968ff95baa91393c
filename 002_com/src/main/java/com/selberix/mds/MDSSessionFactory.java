/*
 * Gives the session implementation that calls into native code through JNI.
 */
package com.selberix.mds;

import com.selberix.mds.jni.MDSSessionJNI;

public class MDSSessionFactory
{
	public static MDSSession createJNISession()
	{
		return new MDSSessionJNI();
	}
}
