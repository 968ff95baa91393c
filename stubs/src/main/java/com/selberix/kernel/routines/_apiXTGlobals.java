/*
 * Stand-in for the server routine %apiXTGlobals that a globals connection calls: $$upgradeXTGState()
 * at connect, $$setECPMode(mode) and DO cleanup() at close. They work on the Kernel session of the
 * calling thread.
 */
package com.selberix.kernel.routines;

import com.selberix.kernel.Kernel;
import com.selberix.kernel.Kernel.Session;

public final class _apiXTGlobals
{
	/** The state version this routine brings a namespace to. */
	static final int STATE = 1;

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

	/**
	 * Takes the session's ECP mode: 1 when the mode is a number 0 or more, else 0. A mode taken
	 * changes nothing: it shapes how a server works with data that servers on other machines share,
	 * and the stand-in is one server.
	 */
	public static Object setECPMode(String[] args)
	{
		Session s = Kernel.current();
		if (s == null || args == null || args.length < 1 || !(Kernel.key(args[0]) instanceof Double) || Kernel.num(args[0]) < 0)
			return 0;
		return 1;
	}

	/** Ends the session's globals work: releases its locks. */
	public static Object cleanup(String[] args)
	{
		Session s = Kernel.current();
		if (s != null)
			s.unlockAll();
		return null;
	}
}
