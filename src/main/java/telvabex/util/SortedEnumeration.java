/*
 * Collects objects into a Vector kept in ascending order by compare, which delegates to
 * Util.compare, and enumerates them through the pos cursor that reset rewinds; elements added
 * during enumeration can shift positions relative to that cursor.
 */
package telvabex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SortedEnumeration implements Enumeration {
	private Vector sortedElements;
	private int pos;

	public SortedEnumeration() {
		sortedElements = new Vector();
		pos = 0;
	}

	public SortedEnumeration(Enumeration enumeration) {
		sortedElements = new Vector();
		pos = 0;
		while (enumeration.hasMoreElements())
			addElement(enumeration.nextElement());
	}

	public void addElement(Object newElement) {
		int lo = 0;
		int hi = sortedElements.size() - 1;
		// An element not less than the last is appended directly, so equal elements keep arrival
		// order on this path.
		if (hi >= 0 && compare(newElement, sortedElements.elementAt(hi)) >= 0) {
			lo = hi + 1;
		} else {
			// Binary search for the insert slot: inserting 2 into [1,3,5] narrows hi to 1, then
			// lo==mid sets lo to 1.
			while (lo < hi) {
				int mid = (lo + hi) / 2;
				if (compare(newElement, sortedElements.elementAt(mid)) < 0)
					hi = mid;
				else if (lo == mid)
					lo = hi;
				else
					lo = mid;
			}
		}
		sortedElements.insertElementAt(newElement, lo);
	}

	public boolean hasMoreElements() {
		return pos < sortedElements.size();
	}

	public Object nextElement() {
		if (pos < sortedElements.size())
			return sortedElements.elementAt(pos++);
		else
			throw new NoSuchElementException("SortedEnumeration");
	}

	public Vector getVector() {
		// A clone is returned so callers cannot reorder the internal Vector.
		return (Vector) sortedElements.clone();
	}

	public void reset() {
		pos = 0;
	}

	public int getSize() {
		return sortedElements.size();
	}

	public Object getElementAt(int index) {
		return sortedElements.elementAt(index);
	}

	public boolean contains(Object elem) {
		return sortedElements.contains(elem);
	}

	public void copyInto(Object anArray[]) {
		sortedElements.copyInto(anArray);
	}

	public int compare(Object a1, Object a2) {
		return Util.compare(a1, a2);
	}
}
