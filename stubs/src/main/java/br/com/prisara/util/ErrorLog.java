/*
 * Stand-in for the page framework's error log (br.com.prisara.util.ErrorLog): one line per
 * error, "class.method: error", on the stream it is given.
 */
package br.com.prisara.util;

import java.io.PrintStream;

public class ErrorLog
{
	private final PrintStream out;

	public ErrorLog(PrintStream out)
	{
		this.out = out;
	}

	public void write(String className, String method, Exception err)
	{
		out.println(className + "." + method + ": " + err);
	}
}
