package com.vs98.types;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Sequential reader of primitive values in a chosen byte order; the end of the data is signalled
 * by an EOFException.
 */
public class BinaryReader
{
	private final DataInputStream in;
	private final boolean littleEndian;

	/**
	 * Package-private, so code outside the package goes through ReaderFactory.create.
	 */
	BinaryReader(InputStream in, ByteOrder order)
	{
		this.in = new DataInputStream(in);
		// Any order other than LITTLE_ENDIAN, null included, reads big-endian like
		// DataInputStream.
		this.littleEndian = order == ByteOrder.LITTLE_ENDIAN;
	}

	public boolean readBoolean() throws IOException
	{
		return in.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return in.readByte();
	}

	public char readChar() throws IOException
	{
		// Two bytes in the chosen order, unlike DataInputStream.readChar, which is always
		// big-endian.
		return (char) readShort();
	}

	public short readShort() throws IOException
	{
		// DataInputStream reads big-endian; reversing gives little-endian, so bytes 01 02 read as
		// 0x0102 become 0x0201.
		short v = in.readShort();
		return littleEndian ? Short.reverseBytes(v) : v;
	}

	public int readInt() throws IOException
	{
		int v = in.readInt();
		return littleEndian ? Integer.reverseBytes(v) : v;
	}

	public long readLong() throws IOException
	{
		long v = in.readLong();
		return littleEndian ? Long.reverseBytes(v) : v;
	}

	public float readFloat() throws IOException
	{
		// Goes through readInt so the byte order applies to the float's bits too.
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	public void readFully(byte[] b) throws IOException
	{
		// Blocks until b is full; EOFException if the data ends first.
		in.readFully(b);
	}

	/**
	 * Reads one primitive of the given type, boxed; OBJECT is not a primitive and gives null.
	 */
	public Object read(TypeLookup.JavaType type) throws IOException
	{
		// The cases follow sortIndex 0 to 7; any other index gives null.
		switch (type.sortIndex)
		{
			case 0: return readBoolean();
			case 1: return readByte();
			case 2: return readChar();
			case 3: return readShort();
			case 4: return readInt();
			case 5: return readLong();
			case 6: return readFloat();
			case 7: return readDouble();
			default: return null;
		}
	}
}
