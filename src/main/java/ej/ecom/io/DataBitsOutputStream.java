/*
 * Base for output streams that send chars of a fixed bit width. The java.io write methods route
 * into the abstract writeBits overloads, and subclasses supply the width and the native close.
 * checkWrite guards writes against a closed stream and against bad ranges. Closing marks the
 * stream, closes the native output and reports to the connection, which frees the resource once it
 * and all its streams are closed.
 */
package ej.ecom.io;

import ej.ecom.connection.AbstractConnectionImpl;
import ej.ecom.support.err.ConnectionErrorMessages;
import ej.error.Message;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of chars of {@link #getLength()} bits, on a connection's native resource.
 */
public abstract class DataBitsOutputStream extends OutputStream {

	/**
	 * Message number of the support catalogue: the connection or stream is closed.
	 */
	private static final int CLOSED = 1;

	/**
	 * The connection that opened this stream.
	 */
	protected final AbstractConnectionImpl connection;

	/**
	 * The native resource of the connection.
	 */
	protected final int resourceId;

	/**
	 * Whether this stream is closed.
	 */
	private boolean closed;

	/**
	 * Constructor.
	 *
	 * @param connection
	 *            the connection that opens this stream
	 */
	protected DataBitsOutputStream(AbstractConnectionImpl connection) {
		this.connection = connection;
		this.resourceId = connection.getResourceId();
	}

	/**
	 * Returns the number of bits of a char.
	 */
	public abstract int getLength();

	/**
	 * Writes one char.
	 */
	public abstract void writeBits(int data) throws IOException;

	/**
	 * Writes a char for each byte, sign extended or not.
	 */
	public abstract void writeBits(byte[] b, int off, int len, boolean signExtends) throws IOException;

	/**
	 * Writes a char for each short, sign extended or not.
	 */
	public abstract void writeBits(short[] b, int off, int len, boolean signExtends) throws IOException;

	/**
	 * Writes a char for each int.
	 */
	public abstract void writeBits(int[] b, int off, int len) throws IOException;

	/**
	 * Writes the byte as one char.
	 */
	@Override
	public void write(int b) throws IOException {
		// The whole int goes to writeBits, whose subclass decides how many of its bits are sent.
		writeBits(b);
	}

	/**
	 * Writes each byte, from 0 to 255, as one char.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passing false keeps bytes unsigned: (byte) 0xF0 is -16 in Java but goes out as 240.
		writeBits(b, off, len, false);
	}

	/**
	 * @throws IOException
	 *             once the stream is closed
	 */
	protected void checkWrite() throws IOException {
		if (closed) {
			throw newIOExceptionClosed();
		}
	}

	/**
	 * @throws IOException
	 *             once the stream is closed
	 * @throws IndexOutOfBoundsException
	 *             when the range is outside the array
	 */
	protected void checkWrite(byte[] b, int off, int len) throws IOException {
		checkWrite(b.length, off, len);
	}

	/**
	 * @throws IOException
	 *             once the stream is closed
	 * @throws IndexOutOfBoundsException
	 *             when the range is outside an array of the given length
	 */
	protected void checkWrite(int length, int off, int len) throws IOException {
		checkWrite();
		// Comparing off > length - len avoids the int overflow that off + len could reach.
		// Example: length 2, off 1, len 2 gives 1 > 0, so it throws.
		if (off < 0 || len < 0 || off > length - len) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Returns the exception that tells of a closed connection or stream.
	 */
	public static IOException newIOExceptionClosed() {
		// Each call builds a new exception with message 1 of the ECOM catalogue. The serial input
		// stream and the connection use it too, so every closed case reads ECOM-1.
		return new IOException(Message.at(new ConnectionErrorMessages(), CLOSED));
	}

	/**
	 * Closes the native output once, and tells the connection.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (!closed) {
			// The stream is marked first, so a second close neither closes the native output again
			// nor calls streamClosed again.
			closed = true;
			closeNative();
			connection.streamClosed();
		}
	}

	/**
	 * Closes the native output.
	 */
	protected abstract void closeNative();
}
