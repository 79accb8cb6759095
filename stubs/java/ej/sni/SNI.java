/*
 * Stand-in for the VM library's SNI, which no registry serves: only the members this project calls.
 */
package ej.sni;

/**
 * Conversions between Java strings and the C strings of native calls.
 */
public class SNI {

	/**
	 * Writes the chars of the string as bytes, then a 0.
	 *
	 * @throws IndexOutOfBoundsException
	 *             when they do not fit in the buffer
	 */
	public static byte[] toCString(String string, byte[] cString) {
		int length = string.length();
		if (length >= cString.length) {
			throw new IndexOutOfBoundsException();
		}
		for (int i = length; --i >= 0;) {
			cString[i] = (byte) string.charAt(i);
		}
		cString[length] = 0;
		return cString;
	}

	/**
	 * Returns the bytes up to the first 0 as a string.
	 */
	public static String toJavaString(byte[] cString) {
		int length = 0;
		while (length < cString.length && cString[length] != 0) {
			length++;
		}
		return new String(cString, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
