/*
 * Stand-in for the VM's connection API, which no registry serves: only the members this project
 * calls.
 */
package ej.ecom.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port connection.
 */
public interface CommConnection extends Connection {

	/**
	 * Returns the baudrate.
	 */
	int getBaudrate();

	/**
	 * Sets the baudrate and returns the previous one.
	 */
	int setBaudrate(int baudrate);

	/**
	 * Opens the input stream of the connection.
	 */
	InputStream openInputStream() throws IOException;

	/**
	 * Opens the output stream of the connection.
	 */
	OutputStream openOutputStream() throws IOException;
}
