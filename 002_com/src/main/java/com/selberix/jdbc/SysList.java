package com.selberix.jdbc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The one list encoding of the project: a run of elements, each a type byte and its value.
 * Types: 0 null; 1 string (4-byte length, UTF-8 bytes); 2 integer (8 bytes); 3 double (8 bytes);
 * 4 bytes (4-byte length, bytes). Every number is little-endian. Elements are appended at the end
 * and read from a position that moves forward.
 */
public class SysList
{
	public static final byte NULL = 0, STRING = 1, INTEGER = 2, DOUBLE = 3, BYTES = 4;

	protected byte[] data;
	protected int length;
	protected int position;

	public SysList()
	{
		data = new byte[64];
	}

	public SysList(byte[] bytes)
	{
		setData(bytes);
	}

	public void setData(byte[] bytes)
	{
		data = bytes == null ? new byte[64] : bytes;
		length = bytes == null ? 0 : bytes.length;
		position = 0;
	}

	public void clearList()
	{
		length = 0;
		position = 0;
	}

	public void set(char value)
	{
		append(String.valueOf(value));
	}

	public void set(int value)
	{
		append((long) value);
	}

	/** Appends a value: null, a String or char, an integral number or boolean, a float or double, or bytes; anything else as its string. */
	public SysList append(Object value)
	{
		if (value == null)
		{
			room(1);
			data[length++] = NULL;
		}
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			appendLong(INTEGER, ((Number) value).longValue());
		}
		else if (value instanceof Boolean)
		{
			appendLong(INTEGER, (Boolean) value ? 1 : 0);
		}
		else if (value instanceof Double || value instanceof Float)
		{
			appendLong(DOUBLE, Double.doubleToLongBits(((Number) value).doubleValue()));
		}
		else if (value instanceof byte[])
		{
			appendBytes(BYTES, (byte[]) value);
		}
		else
		{
			appendBytes(STRING, value.toString().getBytes(StandardCharsets.UTF_8));
		}
		return this;
	}

	private void appendLong(byte type, long value)
	{
		room(9);
		data[length++] = type;
		for (int i = 0; i < 8; i++)
		{
			data[length++] = (byte) (value >> (8 * i));
		}
	}

	private void appendBytes(byte type, byte[] bytes)
	{
		room(5 + bytes.length);
		data[length] = type;
		write4ByteInt(data, length + 1, bytes.length);
		System.arraycopy(bytes, 0, data, length + 5, bytes.length);
		length += 5 + bytes.length;
	}

	private void room(int more)
	{
		if (length + more > data.length)
		{
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
		}
	}

	public boolean hasMore()
	{
		return position < length;
	}

	/** The next element as its Java value: null, String, Long, Double or byte[]. */
	public Object getObject()
	{
		byte type = data[position++];
		switch (type)
		{
			case NULL:
				return null;
			case INTEGER:
				return readLong();
			case DOUBLE:
				return Double.longBitsToDouble(readLong());
			case STRING:
			case BYTES:
				int size = read4ByteInt(data, position);
				byte[] bytes = Arrays.copyOfRange(data, position + 4, position + 4 + size);
				position += 4 + size;
				return type == STRING ? new String(bytes, StandardCharsets.UTF_8) : bytes;
			default:
				throw new IllegalStateException("Bad list element type " + type + " at " + (position - 1));
		}
	}

	private long readLong()
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value |= (data[position++] & 0xFFL) << (8 * i);
		}
		return value;
	}

	public String getString()
	{
		Object value = getObject();
		return value == null ? null : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
	}

	public long getLong()
	{
		Object value = getObject();
		return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getLength()
	{
		return length;
	}

	/** The buffer itself; its first getLength() bytes hold the list. */
	public byte[] getData()
	{
		return data;
	}

	public byte[] copyData()
	{
		return Arrays.copyOf(data, length);
	}

	public void copyData(byte[] target, int offset)
	{
		System.arraycopy(data, 0, target, offset, length);
	}

	public static void write4ByteInt(byte[] buffer, int p, int value)
	{
		buffer[p] = (byte) value;
		buffer[p + 1] = (byte) (value >> 8);
		buffer[p + 2] = (byte) (value >> 16);
		buffer[p + 3] = (byte) (value >> 24);
	}

	public static int read4ByteInt(byte[] buffer, int p)
	{
		return (buffer[p] & 0xFF) | (buffer[p + 1] & 0xFF) << 8 | (buffer[p + 2] & 0xFF) << 16 | (buffer[p + 3] & 0xFF) << 24;
	}
}
