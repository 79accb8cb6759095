/*
 * Stand-in for the VM library's Message, which no registry serves: only the members this project
 * calls. It writes no message texts: a message is its catalogue's category, its number and its
 * arguments.
 */
package ej.error;

/**
 * Builds error messages from catalogue numbers.
 */
public class Message {

	/**
	 * Returns the message of the given number, such as "COMM-3".
	 */
	public static String at(MessageCatalogue catalogue, int id) {
		return catalogue.getCategory() + '-' + id;
	}

	/**
	 * Returns the message of the given number followed by its arguments, such as "COMM-5 com2".
	 */
	public static String at(MessageCatalogue catalogue, int id, Object[] args) {
		StringBuilder message = new StringBuilder(at(catalogue, id));
		for (Object arg : args) {
			message.append(' ').append(arg);
		}
		return message.toString();
	}
}
