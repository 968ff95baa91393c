/*
 * Builds the stand-ins for the server's native libraries (run by the Maven build, process-classes):
 * for each library, C in which every native method of the named classes calls the static Java
 * method of the same name on a glue class, with the calling object first (static natives: the
 * arguments only); then gcc makes OUTDIR/lib<name>.so. A glue method (of the glue class or a
 * superclass) may take the calling object as Object, so that one method serves natives of several
 * classes.
 * Arguments: OUTDIR LIBRARY=GLUECLASS:CLASS,CLASS,... [...]
 */
package com.selberix.kernel;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;

public class GlueGen
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		for (int i = 1; i < args.length; i++)
		{
			String[] a = args[i].split("[=:]");
			StringBuilder c = new StringBuilder("#include <jni.h>\nstatic jclass G;\n"
					+ "static jmethodID find(JNIEnv *e, const char *n, const char *s) {\n"
					+ "\tif (!G) { jclass c = (*e)->FindClass(e, \"" + a[1].replace('.', '/') + "\"); if (!c) return 0; G = (*e)->NewGlobalRef(e, c); }\n"
					+ "\treturn (*e)->GetStaticMethodID(e, G, n, s);\n}\n");
			Class<?> glue = Class.forName(a[1], false, GlueGen.class.getClassLoader());
			for (String name : a[2].split(","))
			{
				Class<?> k = Class.forName(name, false, GlueGen.class.getClassLoader());
				for (Method m : k.getDeclaredMethods())
				{
					if (Modifier.isNative(m.getModifiers()))
						function(c, shared(glue, m) ? Object.class : k, m);
				}
			}
			File src = new File(dir, a[0] + ".c");
			Files.writeString(src.toPath(), c);
			String inc = System.getProperty("java.home") + "/include";
			Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O", "-I" + inc, "-I" + inc + "/linux",
					"-o", new File(dir, "lib" + a[0] + ".so").getPath(), src.getPath()).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("gcc failed on " + src);
		}
	}

	/** The C function for native m; its glue method takes the calling object as a self. */
	static void function(StringBuilder c, Class<?> self, Method m)
	{
		Class<?> k = m.getDeclaringClass();
		boolean isStatic = Modifier.isStatic(m.getModifiers());
		Class<?> r = m.getReturnType();
		String params = "", call = "", sig = "";
		Class<?>[] types = m.getParameterTypes();
		for (int i = 0; i < types.length; i++)
		{
			params += ", " + ctype(types[i]) + " a" + i;
			call += ", a" + i;
			sig += desc(types[i]);
		}
		String fail = r == void.class ? "return;" : "return 0;";
		String kind = r.isPrimitive() ? Character.toUpperCase(r.getName().charAt(0)) + r.getName().substring(1) : "Object";
		c.append("JNIEXPORT ").append(ctype(r)).append(" JNICALL Java_").append(mangle(k.getName())).append('_')
				.append(mangle(m.getName())).append("__").append(mangle(sig)).append("(JNIEnv *e, ")
				.append(isStatic ? "jclass k" : "jobject o").append(params).append(") {\n")
				.append("\tstatic jmethodID m; if (!m && !(m = find(e, \"").append(m.getName()).append("\", \"(")
				.append(isStatic ? "" : desc(self)).append(sig).append(')').append(desc(r)).append("\"))) ").append(fail).append('\n')
				.append('\t').append(r == void.class ? "" : "return ").append("(*e)->CallStatic").append(kind)
				.append("Method(e, G, m").append(isStatic ? "" : ", o").append(call).append(");\n}\n");
	}

	/** True when the glue class or a superclass has a static method for m that takes the calling object as Object. */
	static boolean shared(Class<?> glue, Method m)
	{
		Class<?>[] types = new Class<?>[m.getParameterCount() + 1];
		types[0] = Object.class;
		System.arraycopy(m.getParameterTypes(), 0, types, 1, m.getParameterCount());
		for (Class<?> g = glue; g != null; g = g.getSuperclass())
		{
			try
			{
				return Modifier.isStatic(g.getDeclaredMethod(m.getName(), types).getModifiers());
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		return false;
	}

	static String ctype(Class<?> t)
	{
		return t == void.class ? "void" : t.isPrimitive() ? "j" + t.getName() : "jobject";
	}

	static String desc(Class<?> t)
	{
		if (t.isArray())
			return t.getName().replace('.', '/');
		if (!t.isPrimitive())
			return "L" + t.getName().replace('.', '/') + ";";
		return String.valueOf("VZBCSIJFD".charAt(List.of("void", "boolean", "byte", "char", "short", "int", "long", "float", "double").indexOf(t.getName())));
	}

	/** JNI name mangling. */
	static String mangle(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray())
		{
			if (ch == '.' || ch == '/')
				b.append('_');
			else if (ch == '_')
				b.append("_1");
			else if (ch == ';')
				b.append("_2");
			else if (ch == '[')
				b.append("_3");
			else if (ch < 128 && Character.isLetterOrDigit(ch))
				b.append(ch);
			else
				b.append(String.format("_0%04x", (int) ch));
		}
		return b.toString();
	}
}
