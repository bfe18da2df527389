/*
 * Keeps named typed values (strings, booleans, ints, longs and arrays of these) in a map locked on
 * every access, with protected setters for subclasses and public getters that return false, 0 or
 * null for a missing or differently typed key. toSaveable encodes the map as a run of leaves, and
 * fromSaveable decodes such bytes back into the same map. Each leaf is a 4-byte length, a type
 * byte, a name-length byte, the UTF-8 name and the payload.
 */
package de.priritor;

import de.priritor.utils.Charsets;

import java.util.HashMap;
import java.util.Map;

public abstract class Saveable
{
	/**
	 * Values are boxed primitives, Strings or primitive/String arrays; toSaveable holds this lock
	 * for the whole encoding, so entries cannot change mid-write.
	 */
	private final HashMap<String, Object> data = new HashMap<>();

	public boolean getBoolean(String name)
	{
		Object o = getObject(name);

		if (o != null && o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		else
			return false;
	}

	protected boolean setBoolean(String name, boolean b)
	{
		setObject(name, Boolean.valueOf(b));
		return b;
	}

	/**
	 * A Long is accepted when it fits an int, e.g. 5L gives 5, while 3000000000L falls through to
	 * 0.
	 */
	public int getInt(String name)
	{
		Object o = getObject(name);

		if (o != null && o instanceof Integer)
			return ((Integer) o).intValue();
		else
		if (o != null && o instanceof Long)
		{
			long l = ((Long) o).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
				return (int) l;
		}

		return 0;
	}

	protected int setInt(String name, int in)
	{
		setObject(name, Integer.valueOf(in));
		return in;
	}

	/**
	 * Only a Long matches, so a key stored with setInt reads back as 0 here.
	 */
	public long getLong(String name)
	{
		Object o = getObject(name);

		if (o != null && o instanceof Long)
			return ((Long) o).longValue();
		else
			return 0;
	}

	protected long setLong(String name, long l)
	{
		setObject(name, Long.valueOf(l));
		return l;
	}

	/**
	 * Non-String values are rendered with toString, e.g. an Integer 7 gives "7".
	 */
	public String getString(String name)
	{
		Object o = getObject(name);

		if (o != null)
		{
			if (o instanceof String)
				return (String) o;
			else
				return o.toString();
		}
		else
			return null;
	}

	protected String setString(String name, String value)
	{
		setObject(name, value);
		return value;
	}

	public Object getObject(String name)
	{
		synchronized (data)
		{
			return data.get(name);
		}
	}

	protected Object setObject(String name, Object value)
	{
		synchronized (data)
		{
			data.put(name, value);
			return value;
		}
	}

	/**
	 * Stores the very object held by other, so an array is shared, not copied; a key missing in
	 * other leaves this one's value untouched.
	 */
	protected void cloneFrom(Saveable other, String name)
	{
		Object o = other.getObject(name);

		if (o != null)
			setObject(name, o);
	}

	private static final byte
		T_STRING = 1,

		T_BOOLEAN = 16,
		T_INT = 17,
		T_LONG = 18,

		T_A_STRING = 33,
		T_A_INT = 34,
		T_A_LONG = 35,
		T_A_BOOLEAN = 36;

	/**
	 * An empty map gives an empty array; leaf order follows HashMap iteration, and an unsupported
	 * value type or overlong key throws before anything is returned.
	 */
	public byte[] toSaveable() throws IllegalArgumentException
	{
		ByteBuffer buf = new ByteBuffer(256);

		synchronized (data)
		{
			for (Map.Entry<String, Object> entry : data.entrySet())
			{
				Object value = entry.getValue();
				byte type = T_STRING;
				byte[] valueBytes;

				if (value instanceof String)
				{
					type = T_STRING;
					valueBytes = ((String) value).getBytes(Charsets.UTF_8);
				}
				else
				if (value instanceof Boolean)
				{
					type = T_BOOLEAN;
					valueBytes = new byte[1];

					if (((Boolean) value).booleanValue())
						valueBytes[0] = 1;
					else
						valueBytes[0] = 0;
				}
				else
				if (value instanceof Integer)
				{
					type = T_INT;
					valueBytes = Misc.intToBytes(((Integer) value).intValue());
				}
				else
				if (value instanceof Long)
				{
					type = T_LONG;
					valueBytes = Misc.longToBytes(((Long) value).longValue());
				}
				else
				if (value instanceof String[])
				{
					type = T_A_STRING;
					String[] valueCasted = (String[]) value;
					ByteBuffer buf2 = new ByteBuffer(64);
					// Payload is the element count, then each string's byte length and bytes; e.g.
					// {"ab"} takes 4+4+2 = 10 bytes.
					buf2.append(Misc.intToBytes(valueCasted.length));

					for (String i : valueCasted)
					{
						byte[] e = i.getBytes(Charsets.UTF_8);
						buf2.append(Misc.intToBytes(e.length));
						buf2.append(e);
					}

					valueBytes = buf2.getBytes();
				}
				else
				if (value instanceof int[])
				{
					type = T_A_INT;
					int[] valueCasted = (int[]) value;
					ByteBuffer buf2 = new ByteBuffer((valueCasted.length + 1) * 4);
					buf2.append(Misc.intToBytes(valueCasted.length));

					for (int i : valueCasted)
						buf2.append(Misc.intToBytes(i));

					valueBytes = buf2.getBytes();
				}
				else
				if (value instanceof long[])
				{
					type = T_A_LONG;
					long[] valueCasted = (long[]) value;
					ByteBuffer buf2 = new ByteBuffer(4 + valueCasted.length*8);
					buf2.append(Misc.intToBytes(valueCasted.length));

					for (long i : valueCasted)
						buf2.append(Misc.longToBytes(i));

					valueBytes = buf2.getBytes();
				}
				else
				if (value instanceof boolean[])
				{
					type = T_A_BOOLEAN;
					boolean[] valueCasted = (boolean[]) value;
					ByteBuffer buf2 = new ByteBuffer(4 + 1 + valueCasted.length/8);
					buf2.append(Misc.intToBytes(valueCasted.length));

					// Booleans pack eight per byte, lowest bit first; e.g. 10 elements give two
					// bytes, the second holding elements 8 and 9 in bits 0 and 1.
					for (int i=0; i<valueCasted.length; )
					{
						byte b = 0;
						byte bm = 1;

						for (int j=0; j<8 && i<valueCasted.length; ++j)
						{
							if (valueCasted[i++])
								b |= bm;

							bm <<= 1;
						}

						buf2.append(b);
					}
					
					valueBytes = buf2.getBytes();
				}
				else
					throw new IllegalArgumentException("unknown data type for key " + entry.getKey());

				byte[] entryNameBytes = entry.getKey().getBytes(Charsets.UTF_8);

				// The name length is written as a single byte, so 255 is the largest that reads
				// back.
				if (entryNameBytes.length > 255)
					throw new IllegalArgumentException("key too long (max. 255 UTF8 bytes): " + entry.getKey());

				// The length counts type byte, name-length byte, name and payload but not itself;
				// e.g. key "a" with an int gives 2+1+4 = 7, an 11-byte leaf.
				buf.append(Misc.intToBytes(2 + entryNameBytes.length + valueBytes.length));
				buf.append(type);
				buf.append((byte) entryNameBytes.length);
				buf.append(entryNameBytes);
				buf.append(valueBytes);
			}
		}

		return buf.getBytes();
	}

	/**
	 * Each decoded leaf goes through setObject, so keys absent from the input are kept and a
	 * repeated key keeps its last value; on a malformed leaf the exception leaves earlier leaves
	 * already stored.
	 */
	public void fromSaveable(byte[] packed) throws IllegalArgumentException
	{
		int left = 0, leafLength;

		while (left < packed.length)
		{
			// Six bytes is the smallest possible leaf: length, type and name length.
			if (packed.length - left < 6)
				throw new IllegalArgumentException("length does not fit another leaf");
			
			leafLength = Misc.bytesToInt(packed, left); left += 4;

			// Guarantees the whole leaf lies inside the array before any of its bytes are read.
			if (leafLength < 0 || packed.length - left < leafLength)
				throw new IllegalArgumentException("length does not fit leaf");

			byte type = packed[left++];
			int nameLength = packed[left++] & 0xFF;

			// Keeps dataLength non-negative so every fixed-size type can be checked against it.
			if (nameLength > leafLength - 2)
				throw new IllegalArgumentException("name length too big: " + nameLength + " (length is " + leafLength + ")");

			String name = new String(packed, left, nameLength, Charsets.UTF_8);
			left += nameLength;
			// E.g. leafLength 7 with nameLength 1 leaves dataLength 4.
			int dataLength = leafLength - nameLength - 2;
			// Stays null for an unknown type byte, so such a leaf is skipped with its payload.
			Object object = null;

			switch(type)
			{
			case T_STRING:

				object = new String(packed, left, dataLength, Charsets.UTF_8);
				break;

			case T_BOOLEAN:

				if (dataLength != 1)
					throw new IllegalArgumentException("leaf is boolean but length is not 1");

				object = Boolean.valueOf(packed[left] != 0);
				break;

			case T_INT:

				if (dataLength != 4)
					throw new IllegalArgumentException("leaf is int but lenth is not 4");

				object = Integer.valueOf(Misc.bytesToInt(packed, left));
				break;

			case T_LONG:

				if (dataLength != 8)
					throw new IllegalArgumentException("leaf is long but length is not 8");

				object = Long.valueOf(Misc.bytesToLong(packed, left));
				break;

			case T_A_STRING:
			case T_A_BOOLEAN:
			case T_A_INT:
			case T_A_LONG:

				if (dataLength < 4)
					throw new IllegalArgumentException("payload too small for array type");

				// Bounds every element read to this leaf, even when more leaves follow.
				int end = left + dataLength;
				int pos = left;
				int elementCount = Misc.bytesToInt(packed, pos); pos += 4;

				if (elementCount < 0)
					throw new IllegalArgumentException("negative element count: " + elementCount);

				switch (type)
				{
				case T_A_STRING:
					// Each string needs at least its 4-byte length, so the count is checked before
					// allocating the array.
					if (elementCount > (end - pos) / 4)
						throw new IllegalArgumentException("element count does not fit payload: " + elementCount);

					String[] ret1 = new String[elementCount];
					object = ret1;

					for (int i=0; i<elementCount; ++i)
					{
						if (end - pos < 4)
							throw new IllegalArgumentException("string length does not fit payload");

						int thisLength = Misc.bytesToInt(packed, pos); pos += 4;

						if (thisLength < 0 || thisLength > end - pos)
							throw new IllegalArgumentException("string length does not fit payload: " + thisLength);

						ret1[i] = new String(packed, pos, thisLength, Charsets.UTF_8); pos += thisLength;
					}
					break;

				case T_A_BOOLEAN:
					// Widened to long so (end - pos) * 8 cannot overflow; each byte holds eight
					// elements.
					if ((long) elementCount > (long) (end - pos) * 8)
						throw new IllegalArgumentException("element count does not fit payload: " + elementCount);

					boolean[] ret2 = new boolean[elementCount];
					object = ret2;

					// bm is a byte, so after eight shifts the bit leaves it and it becomes 0,
					// which moves pos to the next byte.
					byte bm = 1;

					for (int i=0; i<elementCount; ++i)
					{
						if ((packed[pos] & bm) != 0)
							ret2[i] = true;

						bm <<= 1;
						if (bm == 0)
						{
							pos++;
							bm = 1;
						}
					}
					break;

				case T_A_INT:
					if (elementCount > (end - pos) / 4)
						throw new IllegalArgumentException("element count does not fit payload: " + elementCount);

					int[] ret3 = new int[elementCount];
					object = ret3;

					for (int i=0; i<elementCount; ++i)
					{
						ret3[i] = Misc.bytesToInt(packed, pos);
						pos += 4;
					}
					break;

				case T_A_LONG:
					if (elementCount > (end - pos) / 8)
						throw new IllegalArgumentException("element count does not fit payload: " + elementCount);

					long[] ret4 = new long[elementCount];
					object = ret4;

					for (int i=0; i<elementCount; ++i)
					{
						ret4[i] = Misc.bytesToLong(packed, pos);
						pos += 8;
					}
					break;
				}
				break;
			}

			if (object != null)
				setObject(name, object);

			// Skips the whole payload whatever the type consumed, so extra bytes inside a leaf are
			// ignored.
			left += dataLength;
		}
	}
}
