package com.selberix.gateway;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * Loads classes from one jar and names the classes it holds.
 */
public class ImportClassLoader extends URLClassLoader {
	private final String path;

	private ImportClassLoader(String path) throws IOException {
		super(new URL[] {new File(path).toURI().toURL()});
		this.path = path;
	}

	public static ImportClassLoader newInstance(String jarPath) throws IOException {
		return new ImportClassLoader(jarPath);
	}

	/** The binary names of the jar's classes, in the jar's order. */
	public String[] getAllClassNames() throws IOException {
		try (JarFile jar = new JarFile(path)) {
			return jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
					.map(n -> n.substring(0, n.length() - 6).replace('/', '.')).toArray(String[]::new);
		}
	}
}
