/*
 * Stand-in for the page framework's string helper (br.com.prisara.util.StringA): the members
 * ConnectionCacheFactory calls.
 * - piece(s, d, n): the n-th (1-based) piece of s cut at the text d; s itself for n = 1 when d is
 *   absent, "" past the last piece.
 * - piece(s, d, from, to[, caseSensitive]): pieces from..to with the delimiters between them, as
 *   in s; to = 0 means up to the end. With caseSensitive false, d matches in any case.
 * - mid(s, start, end): characters start..end, both included; an end past the text means its end.
 * - changeChars(s, from, to): each character of from becomes the character at the same place in
 *   to, or is dropped where to is shorter.
 * - change(s, from, to): every occurrence of the text from becomes to.
 * - count(s, c): how many times c occurs in s.
 */
package br.com.prisara.util;

public class StringA
{
	public static String piece(String s, String delim, int n)
	{
		return piece(s, delim, n, n, true);
	}

	public static String piece(String s, String delim, int from, int to)
	{
		return piece(s, delim, from, to, true);
	}

	public static String piece(String s, String delim, int from, int to, boolean caseSensitive)
	{
		if (s == null)
		{
			return "";
		}
		int start = 0;
		for (int i = 1; i < from; i++)
		{
			int at = find(s, delim, start, caseSensitive);
			if (at == -1)
			{
				return "";
			}
			start = at + delim.length();
		}
		if (to == 0)
		{
			return s.substring(start);
		}
		int end = start - delim.length();
		for (int i = Math.max(from, 1); i <= to; i++)
		{
			end = find(s, delim, end + delim.length(), caseSensitive);
			if (end == -1)
			{
				return s.substring(start);
			}
		}
		return end < start ? "" : s.substring(start, end);
	}

	private static int find(String s, String delim, int from, boolean caseSensitive)
	{
		for (int i = from; i <= s.length() - delim.length(); i++)
		{
			if (s.regionMatches(!caseSensitive, i, delim, 0, delim.length()))
			{
				return i;
			}
		}
		return -1;
	}

	public static String mid(String s, int start, int end)
	{
		start = Math.max(start, 0);
		end = Math.min(end, s.length() - 1);
		return start > end ? "" : s.substring(start, end + 1);
	}

	public static String changeChars(String s, String from, String to)
	{
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray())
		{
			int at = from.indexOf(c);
			if (at == -1)
			{
				out.append(c);
			}
			else if (at < to.length())
			{
				out.append(to.charAt(at));
			}
		}
		return out.toString();
	}

	public static String change(String s, String from, String to)
	{
		return s.replace(from, to);
	}

	public static int count(String s, char c)
	{
		int n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == c)
			{
				n++;
			}
		}
		return n;
	}
}
