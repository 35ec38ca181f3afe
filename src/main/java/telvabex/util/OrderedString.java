package telvabex.util;

/**
 * String containing an associated long value used to determine sort order.
 * Note that equals and hashCode are based on the text (not the sort value).
 */
public class OrderedString implements Comparable {
	
	private long value;
	private String text;
	
	public OrderedString(String text, long value) {
		this.text = text;
		this.value = value;
	}
	
	public String toString() {
		return this.text;
	}
	
	/**
	 * Ordering is by value and is not consistent with equals. Non-OrderedString objects compare as
	 * greater.
	 */
	public int compareTo(Object other) {
		if (other instanceof OrderedString) {
			long diff = this.value - ((OrderedString) other).value;
			return diff < 0 ? -1 : diff > 0 ? 1 : 0;
		} else {
			return -1;
		}
	}

    public boolean equals(Object other) {
    	if (other instanceof OrderedString) {
    		return this.text.equals(((OrderedString) other).text);
    	} else {
    		return false;
    	}
    }

    public int hashCode() {
    	return text.hashCode();
    }
}
