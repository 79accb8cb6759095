/*
 * Supplies the COMM prefix for serial connection errors, from which Message builds texts such as
 * COMM-5 com0.
 */
package ej.ecom.connection.comm;

import ej.error.MessageCatalogue;

/**
 * Catalogue of the error messages of serial connections.
 */
public class ConnectionErrorMessages implements MessageCatalogue {

	/**
	 * {@inheritDoc}
	 */
	public String getCategory() {
		return "COMM";
	}
}
