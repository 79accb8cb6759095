/*
 * Stand-in for the VM's connection API, which no registry serves: only the members this project
 * calls.
 */
package ej.ecom.io;

import java.io.IOException;

/**
 * A connection that can be closed.
 */
public interface Connection {

	/**
	 * Closes the connection.
	 */
	void close() throws IOException;
}
