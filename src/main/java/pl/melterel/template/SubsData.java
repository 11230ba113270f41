/*
 * Holds one subscription offer (id, title, price text and a sort key) and sorts a list of offers
 * in place by ascending sort key.
 */
package pl.melterel.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

//----------
class SubsData
{
	public String id;
	public String title;
	public String price;
	public int sort;

	//-------------------------------------
	public static void sort(ArrayList<SubsData> list)
	{
		Collections.sort(list, new SubsDataComparator());
	}

	//----------------------------------------------------
	private static class SubsDataComparator implements Comparator<SubsData>
	{
		@Override
		public int compare(SubsData lhs, SubsData rhs)
		{
			// Negative, zero or positive as lhs.sort is below, equal to or above rhs.sort;
			// Collections.sort keeps equal keys in their original order.
			return lhs.sort - rhs.sort;
		}
	}
}
