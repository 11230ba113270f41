/*
 * Shared singleton holding one reusable int buffer that grows to the largest length requested and
 * never shrinks; every caller gets the same array, which may be longer than asked for.
 */
package pl.melterel.template;

class Array 
{
	@SuppressWarnings("unused")
	private static final String TAG = "Array";
	private static Array array;
	private int[] arr;

	private Array() {}
	
	public synchronized int[] getArray(int len)
	{
		if ((arr == null) || (arr.length < len)) 
			arr = new int[len];
		return arr;
	}
	
	public static void clear()
	{
		array = null;
	}
	
	public static Array getInstance()
	{
		if (array == null)
			array = new Array();
		return array;
	}
}
