package com.vs98.types;

import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Makes a BinaryReader over a stream for the given byte order.
 */
public class ReaderFactory
{
	public static BinaryReader create(InputStream in, ByteOrder order)
	{
		// Each call wraps the stream in a new reader; BinaryReader has no close, so the caller
		// closes the stream.
		return new BinaryReader(in, order);
	}
}
