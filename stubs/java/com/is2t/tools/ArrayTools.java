/*
 * Stand-in for the VM library's ArrayTools, which no registry serves: only the member this
 * project calls.
 */
package com.is2t.tools;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayTools {

	/**
	 * Returns a new array of the same runtime type as the given one, one longer, with the element
	 * last.
	 */
	public static Object[] add(Object[] array, Object element) {
		Object[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}
}
