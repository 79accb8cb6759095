/*
 * Sends characters of the connection's configured width to a serial port through native calls: the
 * constructor opens the driver output, each writeBits variant checks state or bounds and then
 * passes values one at a time to write, and flush and closeNative act on the same resourceId.
 */
package ej.ecom.connection.comm;

import ej.ecom.connection.AbstractConnectionImpl;
import ej.ecom.io.DataBitsOutputStream;
import ej.error.Message;

import java.io.IOException;

/**
 * Implementation of <code>CommOutputStream</code>.
 */
public class CommOutputStreamImpl extends DataBitsOutputStream {

	/**
	 * Constructor.
	 * 
	 * @param connection The parent CommConnection
	 * @throws IOException
	 *             if the output cannot be opened
	 */
	protected CommOutputStreamImpl(AbstractConnectionImpl connection) throws IOException {
		// Only ERR_OOM from openUsartOutput fails construction; other return codes are not checked
		// here.
		super(connection);
		
		// Open communication on driver side
		if (CommOutputStreamNatives.openUsartOutput(resourceId) == CommConnectionImpl.ERR_OOM) {
			// io buffers allocation failed.
			throw new IOException(Message.at(new ConnectionErrorMessages(), 11));
		}
	}

	public synchronized void flush() throws IOException {

		// synchronous flush
		int ret;

		// Block until flush is effective
		do {
			// Retries at once while the native side reports the flush unfinished; any final result
			// other than OK raises the closed-connection IOException.
			ret = CommOutputStreamNatives.flush(resourceId);
		} while (ret == CommConnectionImpl.TX_FLUSH_NOT_DONE);
		if (ret != CommConnectionImpl.OK) {
			throw newIOExceptionClosed();
		}
	}
	
	protected void closeNative() {
		CommOutputStreamNatives.closeUsartOutput(resourceId);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLength() {
		// With a "bitsperchar=7" URL this returns 7, so the byte and short variants below send
		// sign-extended values.
		return ((CommConnectionImpl) connection).bitsperchar;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void writeBits(int dataToWrite) throws IOException {
		// Verify state (open)
		checkWrite();
		write(this.resourceId, dataToWrite);
	}
	
	@Override
	public synchronized void writeBits(byte[] b, int off, int len, boolean signExtends) throws IOException {
		checkWrite(b, off, len);
		int resourceId = this.resourceId;
		// Masking sends byte -1 as 255 rather than -1; this applies only when sign extension is
		// off and the width is at least 8.
		if (!signExtends && getLength() >= 8) {
			while (--len >= 0) {
				write(resourceId, b[off++] & 0xFF);
			}
		} else {
			while (--len >= 0) {
				write(resourceId, b[off++]);
			}
		}
	}
	
	@Override
	public synchronized void writeBits(short[] b, int off, int len, boolean signExtends) throws IOException {
		checkWrite(b.length, off, len);
		int resourceId = this.resourceId;
		// Same rule as the byte variant, with a 16-bit mask.
		if (!signExtends && getLength() >= 16) {
			while (--len >= 0) {
				write(resourceId, b[off++] & 0xFFFF);
			}
		} else {
			while (--len >= 0) {
				write(resourceId, b[off++]);
			}
		}
	}
	
	@Override
	public synchronized void writeBits(int[] b, int off, int len) throws IOException {
		checkWrite(b.length, off, len);
		int resourceId = this.resourceId;
		while (--len >= 0) {
			write(resourceId, b[off++]);
		}
	}
	
	/**
	 * Loops while the native buffer has less than one char free (TX_NO_DATA); any other non-OK
	 * result raises the closed-connection IOException.
	 */
	private void write(int resourceId, int b) throws IOException {
		int ret;
		do {
			ret = CommOutputStreamNatives.writeData(resourceId, b);
		} while (ret == CommConnectionImpl.TX_NO_DATA);
		if (ret != CommConnectionImpl.OK) {
			throw newIOExceptionClosed();
		}
	}

}
