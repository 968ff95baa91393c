package com.selberix.xep.internal.filter;

import com.selberix.jdbc.SysList;
import com.selberix.xep.internal.metadata.Generator;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A filter expression: comparisons of a field with a constant, joined by and/or, with parentheses:
 * <pre>price &gt;= 10.5 and (side = 'B' or size &lt;&gt; 0)</pre>
 * Operators = &lt;&gt; &lt; &lt;= &gt; &gt;=; constants are numbers or quoted text ('..' or ".."); an
 * unquoted word is a field; "and" binds before "or".
 * <p>
 * The tree is made of Object[] nodes: a comparison {op, field, constant}, a join {"and"|"or", left, right}.
 * The field is an OrdinalPosition when a class and event are given, else its name; a constant is a
 * String, Long or Double. Its bytes (encode) are the tree as SysList lists: a node is a list of its
 * three elements, a sub node a bytes element, an OrdinalPosition its position as an integer.
 */
public class Filter {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(\\(|\\)|<=|>=|<>|=|<|>|'[^']*'|\"[^\"]*\"|[-+]?\\d+(\\.\\d+)?|[A-Za-z_%][\\w.]*)");

	private final BufferedReader reader;
	private List<String> tokens;
	private int next;
	private String className, eventName;

	public Filter(Reader reader) {
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/** Gives the tree of the next line of expression text, or null at its end or for an empty line. */
	public Object parseLine(String className, String eventName) throws Exception {
		String line = reader.readLine();
		if (line == null || line.trim().isEmpty())
			return null;
		this.className = className;
		this.eventName = eventName;
		tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(line);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (!line.substring(end).trim().isEmpty())
			throw new Exception("Invalid filter at: " + line.substring(end).trim());
		next = 0;
		Object tree = join("or");
		if (next < tokens.size())
			throw new Exception("Invalid filter at: " + tokens.get(next));
		return tree;
	}

	/** The bytes a node applies for the filter of an event, or null when the filter is empty. */
	public static byte[] processFilter(String filter, String className, String eventName) throws Exception {
		Object tree = new Filter(new StringReader(filter)).parseLine(className, eventName);
		return tree == null ? null : encode(tree);
	}

	/** The SysList bytes of a tree (see the class comment). */
	public static byte[] encode(Object tree) {
		SysList list = new SysList();
		for (Object o : (Object[]) tree)
			list.append(o instanceof Object[] ? encode(o) : o instanceof OrdinalPosition ? (long) ((OrdinalPosition) o).getPosition() : o);
		return list.copyData();
	}

	private Object join(String op) throws Exception {
		Object left = op.equals("or") ? join("and") : factor();
		while (next < tokens.size() && tokens.get(next).equalsIgnoreCase(op)) {
			next++;
			left = new Object[] {op, left, op.equals("or") ? join("and") : factor()};
		}
		return left;
	}

	private Object factor() throws Exception {
		if (token().equals("(")) {
			Object tree = join("or");
			if (!token().equals(")"))
				throw new Exception("Invalid filter: ) expected");
			return tree;
		}
		next--;
		Object a = operand();
		String op = token();
		if (!op.matches("<>|<=|>=|=|<|>"))
			throw new Exception("Invalid filter: operator expected at " + op);
		Object b = operand();
		if (!(a instanceof Field) || b instanceof Field)
			throw new Exception("Invalid filter: a field and a constant expected around " + op);
		return new Object[] {op, field(a), b};
	}

	private Object operand() throws Exception {
		String t = token();
		if (t.startsWith("'") || t.startsWith("\""))
			return t.substring(1, t.length() - 1);
		if (t.matches("[-+]?\\d+"))
			return Long.valueOf(t);
		if (t.matches("[-+]?\\d+\\.\\d+"))
			return Double.valueOf(t);
		if (t.matches("[A-Za-z_%][\\w.]*") && !t.equalsIgnoreCase("and") && !t.equalsIgnoreCase("or"))
			return new Field(t);
		throw new Exception("Invalid filter: operand expected at " + t);
	}

	private Object field(Object f) throws Exception {
		String name = ((Field) f).name;
		return className == null ? name : Generator.canonize(className, eventName, name);
	}

	private String token() throws Exception {
		if (next >= tokens.size())
			throw new Exception("Invalid filter: unexpected end");
		return tokens.get(next++);
	}

	private static class Field {
		final String name;

		Field(String name) {
			this.name = name;
		}
	}
}
