/*
 * Unboxes a list of Integers, in order, into a new int array of the same size.
 */
package telvabex.util;

import java.util.List;

/** Array helpers. */
public class ArrayUtils
{
	public static int[] toIntArray(List<Integer> list)
	{
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}
}
