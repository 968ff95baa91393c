/*
 * Stand-in for the server routine %apiXTGlobals that a globals connection calls: $$upgradeXTGState()
 * at connect, $$setECPMode(mode) and DO cleanup() at close. They work on the Kernel session of the
 * calling thread.
 */
package com.selberix.kernel.routines;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.selberix.kernel.Kernel;
import com.selberix.kernel.Kernel.Session;

public final class _apiXTGlobals
{
	/** The state version this routine brings a namespace to. */
	static final int STATE = 1;
	/** The ECP mode set per session. */
	static final Map<Session, Integer> ecpModes = Collections.synchronizedMap(new WeakHashMap<>());

	private _apiXTGlobals()
	{
	}

	/** Brings the namespace's ^%XTGlobals("state") up to STATE; "" when done, else the error. */
	public static Object upgradeXTGState(String[] args)
	{
		Session s = Kernel.current();
		if (s == null)
			return "no session";
		if (Kernel.num(s.get("%XTGlobals", "state")) < STATE)
			s.set(STATE, "%XTGlobals", "state");
		return "";
	}

	/** Sets the session's ECP mode: 1 when the mode (a number 0 or more) is taken, else 0. */
	public static Object setECPMode(String[] args)
	{
		Session s = Kernel.current();
		if (s == null || args == null || args.length < 1 || !(Kernel.key(args[0]) instanceof Double) || Kernel.num(args[0]) < 0)
			return 0;
		ecpModes.put(s, (int) Kernel.num(args[0]));
		return 1;
	}

	/** Ends the session's globals work: forgets its ECP mode and releases its locks. */
	public static Object cleanup(String[] args)
	{
		Session s = Kernel.current();
		if (s != null)
		{
			ecpModes.remove(s);
			s.unlockAll();
		}
		return null;
	}
}
