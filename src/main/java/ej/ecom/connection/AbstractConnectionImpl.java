/*
 * Reference-counts a native resource shared by a connection and its two streams. Opening a stream
 * raises a counter, and closing a stream lowers it through streamClosed. closeNative runs once the
 * connection is closed and the counter is back at zero. Subclasses supply the streams and the
 * native close. The open and close methods synchronize on the connection, so the flags and the
 * counter change together.
 */
package ej.ecom.connection;

import ej.ecom.io.DataBitsOutputStream;
import ej.ecom.support.err.ConnectionErrorMessages;
import ej.error.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the connections to a native resource. Each connection opens at most one input and one
 * output stream, and the resource is closed once the connection and every stream it opened are.
 */
public abstract class AbstractConnectionImpl {

	/**
	 * Message number of the support catalogue: the input or output stream was already opened.
	 */
	private static final int STREAM_ALREADY_OPENED = 2;

	/**
	 * The native resource of the connection.
	 */
	protected final int resourceId;

	/**
	 * 0 while the connection is open, 1 once it is closed.
	 */
	protected int closeState;

	/**
	 * Streams opened and not closed yet: the resource stays open while one remains.
	 */
	private int openStreams;

	/**
	 * Whether the input or the output stream was opened: each opens once.
	 */
	private boolean inputOpened;
	private boolean outputOpened;

	/**
	 * Constructor.
	 *
	 * @param resourceId
	 *            the native resource of the connection, already opened
	 * @throws IOException
	 *             may be thrown by subclasses
	 */
	protected AbstractConnectionImpl(int resourceId) throws IOException {
		this.resourceId = resourceId;
	}

	/**
	 * Returns the native resource of the connection, for its streams.
	 */
	public int getResourceId() {
		return resourceId;
	}

	/**
	 * Opens the input stream, once.
	 *
	 * @throws IOException
	 *             when the connection is closed or the input stream was already opened
	 */
	public synchronized InputStream openInputStream() throws IOException {
		// The closed check runs before the already-opened check. So once the connection is closed,
		// a second open reports the closed message (ECOM-1) rather than ECOM-2.
		checkOpenStream(inputOpened);
		// The flag and counter change only after the stream is built. A failing constructor
		// therefore leaves the input free to be opened again and the counter untouched, so the
		// native close never waits on a stream that was never made.
		InputStream stream = newInputStream();
		inputOpened = true;
		openStreams++;
		return stream;
	}

	/**
	 * Opens the output stream, once.
	 *
	 * @throws IOException
	 *             when the connection is closed or the output stream was already opened
	 */
	public synchronized OutputStream openOutputStream() throws IOException {
		checkOpenStream(outputOpened);
		OutputStream stream = newOutputStream();
		outputOpened = true;
		openStreams++;
		return stream;
	}

	/**
	 * @throws IOException
	 *             when the connection is closed or the stream was already opened
	 */
	private void checkOpenStream(boolean opened) throws IOException {
		if (closeState != 0) {
			throw DataBitsOutputStream.newIOExceptionClosed();
		}
		if (opened) {
			throw new IOException(Message.at(new ConnectionErrorMessages(), STREAM_ALREADY_OPENED));
		}
	}

	/**
	 * Closes the connection. Its streams stay usable until they are closed themselves.
	 */
	public synchronized void close() throws IOException {
		if (closeState == 0) {
			// The state is set before closeIfUnused reads it. A second close does nothing, so this
			// path never reaches closeNative twice. While streams remain open, the native close
			// waits for the last streamClosed.
			closeState = 1;
			closeIfUnused();
		}
	}

	/**
	 * Called by a stream of this connection when it is closed.
	 */
	public synchronized void streamClosed() {
		// Each stream calls this from its own close, which is guarded by the stream's flag. Once
		// the connection is closed, the call that brings the count to zero is the one that closes
		// the resource.
		openStreams--;
		closeIfUnused();
	}

	/**
	 * Closes the native resource once the connection and its streams are closed.
	 */
	private void closeIfUnused() {
		// Example: the connection closes while its input and output are open (count 2), so nothing
		// happens. The output closes (count 1), still nothing. The input closes (count 0), and
		// closeNative runs.
		if (closeState != 0 && openStreams == 0) {
			closeNative();
		}
	}

	/**
	 * Creates the input stream.
	 */
	protected abstract InputStream newInputStream() throws IOException;

	/**
	 * Creates the output stream.
	 */
	protected abstract OutputStream newOutputStream() throws IOException;

	/**
	 * Closes the native resource.
	 */
	protected abstract void closeNative();
}
