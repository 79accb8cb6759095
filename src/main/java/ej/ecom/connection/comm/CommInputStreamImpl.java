/*
 * Reads a serial connection one value at a time through the native input calls. The constructor
 * opens the native input for the connection's resource, and read loops until a value or an error
 * comes. Close releases the native input and then tells the connection, which may then free the
 * port. All public methods synchronize on the stream and first check its closed flag.
 */
package ej.ecom.connection.comm;

import ej.ecom.io.DataBitsOutputStream;
import ej.error.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a serial connection: each char read is one value.
 */
public class CommInputStreamImpl extends InputStream {

	/**
	 * The parent connection, told when this stream is closed.
	 */
	private final CommConnectionImpl connection;

	/**
	 * The native resource of the connection.
	 */
	private final int resourceId;

	/**
	 * Whether this stream is closed.
	 */
	private boolean closed;

	/**
	 * Constructor.
	 *
	 * @param connection
	 *            The parent CommConnection
	 * @throws IOException
	 *             if the input cannot be opened
	 */
	protected CommInputStreamImpl(CommConnectionImpl connection) throws IOException {
		this.connection = connection;
		this.resourceId = connection.getResourceId();
		// Only ERR_OOM from the native open fails construction, as for the output.
		if (CommInputStreamNatives.openUsartInput(resourceId) == CommConnectionImpl.ERR_OOM) {
			// io buffers allocation failed.
			throw new IOException(Message.at(new ConnectionErrorMessages(), 10));
		}
	}

	/**
	 * Waits for a char: retries while the native side reports RX_NO_DATA. Any other negative
	 * result is reported as a closed stream.
	 */
	@Override
	public synchronized int read() throws IOException {
		int ret;
		do {
			checkRead();
			// Loops on RX_NO_DATA with no sleep of its own, checking the closed flag on each pass.
			// It leaves the loop only with a value of 0 or more, or with another negative code.
			ret = CommInputStreamNatives.readData(resourceId);
		} while (ret == CommConnectionImpl.RX_NO_DATA);
		// Every other negative code becomes the same closed exception, so read never returns -1.
		if (ret < 0) {
			throw DataBitsOutputStream.newIOExceptionClosed();
		}
		return ret;
	}

	/**
	 * Returns how many chars can be read without waiting.
	 */
	@Override
	public synchronized int available() throws IOException {
		checkRead();
		int ret = CommInputStreamNatives.available(resourceId);
		if (ret < 0) {
			throw DataBitsOutputStream.newIOExceptionClosed();
		}
		return ret;
	}

	/**
	 * Closes the native input once, and tells the connection.
	 */
	@Override
	public synchronized void close() {
		if (!closed) {
			// The flag is set first, so a repeated close skips the native close and does not call
			// streamClosed twice. A second call would lower the connection's count below the
			// number of streams still open.
			closed = true;
			CommInputStreamNatives.closeUsartInput(resourceId);
			connection.streamClosed();
		}
	}

	/**
	 * @throws IOException
	 *             once the stream is closed
	 */
	private void checkRead() throws IOException {
		if (closed) {
			throw DataBitsOutputStream.newIOExceptionClosed();
		}
	}
}
