package com.example.Study;

import java.io.ByteArrayOutputStream;

/** The reader's message buffer: a byte stream of a given starting size. */
public class NoCopyByteArrayOutputStream extends ByteArrayOutputStream {
	/**
	 * size is only the starting capacity and the buffer grows past it; a negative size throws
	 * IllegalArgumentException.
	 */
	public NoCopyByteArrayOutputStream(int size) {
		super(size);
	}
}
