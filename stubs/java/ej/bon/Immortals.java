/*
 * Stand-in for the VM library's Immortals, which no registry serves: only the member this project
 * calls.
 */
package ej.bon;

/**
 * Immortal heap. The JVM has none: objects stay in the ordinary heap.
 */
public class Immortals {

	/**
	 * Hands the object back unchanged: the JVM never moves what native code is given.
	 */
	public static Object setImmortal(Object object) {
		return object;
	}
}
