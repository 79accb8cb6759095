/*
 * Stand-in for the VM's connection API, which no registry serves: only the members this project
 * calls.
 */
package ej.ecom.io;

import java.io.IOException;

/**
 * Opens the connections of one protocol from their URL.
 */
public interface ConnectionFactory {

	/**
	 * Opens the connection that the URL names.
	 */
	Connection open(String name, int mode, boolean timeouts) throws IOException;
}
