package ej.ecom.support.err;

import ej.error.MessageCatalogue;

/**
 * Catalogue of the error messages shared by all connections.
 */
public class ConnectionErrorMessages implements MessageCatalogue {

	/**
	 * {@inheritDoc}
	 */
	public String getCategory() {
		return "ECOM";
	}
}
