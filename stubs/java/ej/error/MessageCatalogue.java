/*
 * Stand-in for the VM library's catalogue type, which no registry serves: only the member Message
 * calls.
 */
package ej.error;

/**
 * A catalogue of numbered messages.
 */
public interface MessageCatalogue {

	/**
	 * Returns the category that prefixes the catalogue's message numbers.
	 */
	String getCategory();
}
