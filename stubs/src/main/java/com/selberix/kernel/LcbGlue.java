/*
 * Stand-in for the server's object database library lcbjni: the generated C glue (GlueGen) calls
 * these methods, one per native method of LCBJNIDatabaseConnection and LCBJNIDynamicObject, with the
 * calling object first. A connection is a Kernel session; an object of class C with id N is stored
 * as a list at ^CD(N) (^CD holds the last id), its extent index at ^CI("$C",N).
 */
package com.selberix.kernel;

import com.selberix.extreme.XTException;
import com.selberix.jdbc.SysList;
import com.selberix.kernel.Kernel.Session;
import com.selberix.lcbjni.LCBJNIDatabaseConnection;
import com.selberix.lcbjni.LCBJNIDynamicObject;

final class LcbGlue
{
	static Session s(long impl)
	{
		Session s = Kernel.object(impl);
		if (s == null)
			throw Kernel.sneaky(new XTException("Not connected"));
		return s;
	}

	/** The location names the namespace. */
	static long connectImpl(LCBJNIDatabaseConnection self, String location, String user, String password)
	{
		return Kernel.handle(new Session(location, (kind, message) -> new XTException(message)));
	}

	static void disconnectImpl(LCBJNIDatabaseConnection self, long impl)
	{
		s(impl).end();
		Kernel.drop(impl);
	}

	static long createNewImpl(LCBJNIDatabaseConnection self, long impl, String className)
	{
		Session s = s(impl);
		long id = (long) s.increment(1, className + "D");
		s.set(new SysList().copyData(), className + "D", id);
		return Kernel.handle(new String[] {className, Long.toString(id)});
	}

	static long openIdImpl(LCBJNIDatabaseConnection self, long impl, String className, String id)
	{
		if (s(impl).get(className + "D", id) == null)
			throw s(impl).fail(Kernel.ERROR, "<NOT FOUND> " + className + " " + id);
		return Kernel.handle(new String[] {className, Kernel.text(Kernel.key(id))});
	}

	/** Concurrency 2 or 3 takes a shared lock on the object, 4 an exclusive one, held until disconnect. */
	static long openIdImpl(LCBJNIDatabaseConnection self, long impl, String className, String id, int concurrency, int timeout)
	{
		if (concurrency >= 2)
			s(impl).lock(concurrency < 4, true, timeout, className + "D", id);
		return openIdImpl(self, impl, className, id);
	}

	static void buildIndicesImpl(LCBJNIDatabaseConnection self, long impl, String className)
	{
		Session s = s(impl);
		String data = className + "D", index = className + "I", extent = "$" + className.substring(className.lastIndexOf('.') + 1);
		s.kill(true, index);
		for (Object id = s.order(1, data, ""); id != null; id = s.order(1, data, id))
			s.set("", index, extent, id);
	}

	static void startTransactionImpl(LCBJNIDatabaseConnection self, long impl)
	{
		s(impl).tstart();
	}

	static void commitImpl(LCBJNIDatabaseConnection self, long impl)
	{
		s(impl).commit();
	}

	static void rollbackImpl(LCBJNIDatabaseConnection self, long impl)
	{
		s(impl).rollback(0);
	}

	static int transactionLevelImpl(LCBJNIDatabaseConnection self, long impl)
	{
		return s(impl).level();
	}

	static String getClassNameImpl(LCBJNIDynamicObject self, long impl)
	{
		return Kernel.<String[]>object(impl)[0];
	}

	static String getIdImpl(LCBJNIDynamicObject self, long impl)
	{
		return Kernel.<String[]>object(impl)[1];
	}
}
