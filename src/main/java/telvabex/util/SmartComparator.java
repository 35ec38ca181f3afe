/*
 * Orders values so that runs of digits inside text compare by numeric value, while other text
 * compares through a shared Collator. The core static compare splits each string into chunks with
 * nextChunk, reusing one Chunk per string as a moving cursor, and compares the chunks pairwise.
 * Path and version orderings build on the same pieces. A main method runs randomized sort trials
 * that check the ordering for consistency.
 */
package telvabex.util;

import java.io.File;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * <p>
 * Comparator for sorted fields that consist of strings that may contain
 * embedded decimal numbers. Strings will be compared by comparing individual
 * letters in the usual way, but strings of digits will be interpreted as a
 * number instead of a sequence of characters.
 * </p>
 * 
 */
public class SmartComparator implements Comparator<Object> {
	private boolean ignoreCase;

	public SmartComparator() {
		this(false);
	}

	public SmartComparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public int compare(Object o1, Object o2) {
		// Passes false for the debug argument; printing depends on the static debug field, which
		// sortTest sets after a failure.
		int cmp = compare(o1, o2, ignoreCase, false);

		if (debug)
			System.out.println("compare '" + o1 + "' with '" + o2 + "' -> "
			    + cmp);

		return cmp;
	}

	public static void main(String argv[]) {
		// Runs 1000 rounds; a failing round exits the JVM inside sortTest, so the final message
		// prints only if all rounds pass.
		for (int i = 0; i < 1000; i++) {
			System.out.println(i);

			sortTest();
		}

		System.out.println("Seems ok");
	}

	private static void sortTest() {
		String orig[] = new String[100];

		for (int i = 0; i < orig.length; i++)
			orig[i] = randomString();

		String values[] = orig.clone();

		try {
			// Arrays.sort can throw when a comparator is inconsistent; the handler prints the
			// array and re-checks it with perfectSort, which throws on the first bad pair.
			Arrays.sort(values, new SmartComparator());
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.flush();

			for (int j = 0; j < values.length; j++) {
				System.out.println(values[j]);
			}

			debug = true;

			perfectSort(values);

			System.out.println("Second time ok");

			System.exit(0);
		}

		perfectSort(orig);
	}

	private static String randomString() {
		// About 0.5% of values are null. The rest hold up to 8 characters: r from 0 to 7 picks a
		// character from the fixed set, r = 8 picks a random 16-bit character, and r = 9 ends the
		// string.
		if (Math.random() < 0.005) {
			return null;
		} else {
			StringBuilder buff = new StringBuilder();
			String chars = "X. 012. ";

			while (true) {
				int r = (int) (Math.random() * 10);

				if (r == 9 || buff.length() == 8)
					return buff.toString();
				else if (r < chars.length())
					buff.append(chars.charAt(r));
				else
					buff.append((char) (Math.random() * 65536));
			}
		}
	}

	// Insertion sort that checks the comparison is consistent at every step
	private static void perfectSort(String values[]) {
		String sorted[] = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			String toAdd = values[i];
			int insertionPoint = -1;

			for (int j = 0; j < i; j++) {
				String comparand = sorted[j];

				int cmp = Util.compare(toAdd, comparand);
				int cmp2 = Util.compare(comparand, toAdd);

				// Antisymmetry: the two results must have opposite signs, or both be zero.
				if ((cmp < 0 && cmp2 <= 0) || (cmp > 0 && cmp2 >= 0)
				    || (cmp == 0 && cmp2 != 0)) {
					System.out.println("A = '" + toAdd + "'");
					System.out.println("B = '" + comparand + "'");
					System.out.println(cmp + " " + cmp2);
					throw new RuntimeException("compare(A,B) != -compare(B,A)");
				}

				// Because sorted is already in order, once toAdd is less than an entry it must be
				// less than every later one. A later entry that is not greater shows that the
				// ordering is not transitive.
				if (cmp < 0) {
					if (insertionPoint < 0)
						insertionPoint = j;
				} else if (insertionPoint >= 0) {
					String insertionValue = sorted[insertionPoint];

					System.out.println("A = '" + toAdd + "'");
					System.out.println("B = '" + insertionValue + "'");
					System.out.println("C = '" + comparand + "'");

					int c1 = compare(toAdd, insertionValue, true, true);
					int c2 = compare(insertionValue, comparand, true, true);
					int c3 = compare(comparand, toAdd, true, true);

					System.out.println(c1 + " " + c2 + " " + c3);

					throw new RuntimeException("A < B < C < A");
				}
			}

			if (insertionPoint < 0)
				insertionPoint = i;

			System.arraycopy(sorted, insertionPoint, sorted, insertionPoint + 1,
			    i - insertionPoint);

			sorted[insertionPoint] = toAdd;
		}
	}

	/**
	 * Compares paths one segment at a time, splitting at the first separator. Equal heads recurse
	 * on the tails, and a missing separator gives a null tail, which sorts first: "a/b" against
	 * "a" returns 1.
	 */
	public static int pathCompare(String val1, String val2, char separator) {
		if (val1 == val2)
			return 0;
		else if (val1 == null)
			return -1;
		else if (val2 == null)
			return 1;

		int p1 = val1.indexOf(separator);
		int p2 = val2.indexOf(separator);

		String head1 = p1 < 0 ? val1 : val1.substring(0, p1);
		String head2 = p2 < 0 ? val2 : val2.substring(0, p2);

		int cmp = compare(head1, head2, false, false);

		if (cmp != 0) {
			return cmp;
		} else {
			String tail1 = p1 < 0 ? null : val1.substring(p1 + 1);
			String tail2 = p2 < 0 ? null : val2.substring(p2 + 1);

			return pathCompare(tail1, tail2, separator);
		}
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Produces at most 8 components. It skips one '.' or '_' before each component and stops at a
	 * space or at the end of the string. Each component is a run of digits or else one other
	 * character, so "1.10b2 beta" gives 1, 10, b, 2, and the remaining slots stay null.
	 */
	private static String[] versionComponents(String ver) {
		String comps[] = new String[8];

		int count = 0;

		for (int p = 0; count < comps.length && p < ver.length();) {
			if (ver.charAt(p) == '.' || ver.charAt(p) == '_')
				p++;

			if (p == ver.length() || ver.charAt(p) == ' ')
				break;

			int s = p;

			while (p < ver.length() && isDigit(ver.charAt(p)))
				p++;

			if (p == s)
				p++;

			comps[count++] = ver.substring(s, p);
		}

		return comps;
	}

	/**
	 * Joins the components with single spaces, so "1.10b2" becomes "1 10 b 2".
	 */
	public static String combineVersionComponents(String ver) {
		StringBuffer tmp = new StringBuffer();
		String comps[] = versionComponents(ver);

		for (int i = 0; i < comps.length; i++) {
			if (comps[i] == null)
				break;
			else if (i > 0)
				tmp.append(" ");

			tmp.append(comps[i]);
		}

		return tmp.toString();
	}

	public static int compareVersions(String ver1, String ver2) {
		String comps1[] = versionComponents(ver1);
		String comps2[] = versionComponents(ver2);

		int cmp = 0;

		for (int i = 0; i < comps1.length; i++) {
			boolean isNull1 = comps1[i] == null;
			boolean isNull2 = comps2[i] == null;
			boolean isDigit1 = !isNull1 && isDigit(comps1[i].charAt(0));
			boolean isDigit2 = !isNull2 && isDigit(comps2[i].charAt(0));
			boolean isPlus1 = !isNull1 && comps1[i].charAt(0) == '+';
			boolean isPlus2 = !isNull2 && comps2[i].charAt(0) == '+';

			// When one version runs out, a remaining letter component marks the other as a
			// pre-release, so "1.0" beats "1.0b"; a remaining digit or '+' makes the other later,
			// so "1.0" loses to "1.0.1" and to "1.0+". A numeric component outranks a non-numeric
			// one. Two numeric components compare by int value.
			if (isNull1 && isNull2)
				break;
			else if (isNull1 && !isNull2)
				cmp = (!isDigit2 && !isPlus2) ? 1 : -1;
			else if (!isNull1 && isNull2)
				cmp = (!isDigit1 && !isPlus1) ? -1 : 1;
			else if (isDigit1 && !isDigit2)
				cmp = 1;
			else if (isDigit2 && !isDigit1)
				cmp = -1;
			else if (!isDigit1 && !isDigit2)
				cmp = comps1[i].compareTo(comps2[i]);
			else
				cmp = Integer.parseInt(comps1[i]) - Integer.parseInt(comps2[i]);

			if (cmp != 0)
				return cmp;
		}

		return 0;
	}

	/**
	 * Acts as a cursor over one string: start and end bound the current chunk, and isNumber marks
	 * a chunk that contains a digit. nextChunk rewrites these fields in place.
	 */
	public static class Chunk {
		String original;
		int start, end;
		boolean isNumber;

		public Chunk(String original, int start, int end, boolean isNumber) {
			this.original = original;
			this.start = start;
			this.end = end;
			this.isNumber = isNumber;
		}

		public String toString() {
			return original.substring(start, end);
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public int length() {
			return end - start;
		}
	}

	/**
	 * Scans from the end of the previous chunk, or from 0 when chunk is null, and returns null at
	 * the end of str. The passed chunk must belong to this same String instance. A number chunk
	 * holds leading spaces, digits and at most one period. A text chunk stops before a digit and
	 * gives back the spaces just before it, so "abc 12.5x" yields "abc", " 12.5" and "x".
	 */
	public static Chunk nextChunk(String str, Chunk chunk) {
		if (str == null || (chunk != null && chunk.original != str))
			throw new IllegalArgumentException();

		int length = str.length();
		int start = chunk == null ? 0 : chunk.end;
		int p = start;
		boolean foundDigit = false;
		boolean foundNonDigit = false;
		boolean foundPeriod = false;

		while (p < length) {
			char c = str.charAt(p);

			if (c == '.') {
				if (foundDigit && foundPeriod)
					break;
				else if (!foundDigit) {
					// A period that does not follow a digit ends the chunk, and it becomes its own
					// one-character chunk when it comes first, so "ab.c" splits into "ab", "." and
					// "c".
					if (p == start)
						p++;

					break;
				} else
					foundPeriod = true;
			} else if (c == ' ') {
				if (foundDigit)
					break;
			} else if (isDigit(c)) {
				if (foundNonDigit) {
					// leave trailing spaces before the number to the next chunk
					int p2 = p - 1;

					while (p2 >= start && str.charAt(p2) == ' ') {
						p = p2;
						p2--;
					}

					break;
				} else
					foundDigit = true;
			} else {
				if (foundDigit)
					break;

				foundNonDigit = true;
			}

			p++;
		}

		if (p == start)
			return null;
		else if (chunk == null)
			return new Chunk(str, 0, p, foundDigit);
		else {
			chunk.start = start;
			chunk.end = p;
			chunk.isNumber = foundDigit;

			return chunk;
		}
	}

	private static boolean debug = false;

	/**
	 * Shared by all callers; the chunk compare locks it around setStrength and compare, since
	 * setStrength changes it for everyone.
	 */
	private static Collator collator = Collator.getInstance();

	/**
	 * More convenient and flexible key comparator. Handles case where either key
	 * may be null. Attempts to work correctly (whatever that means) with any two
	 * objects. If the first object is Comparable (other than a String or File)
	 * then use that. Otherwise compare string representations.
	 */

	@SuppressWarnings("unchecked")
  public static int compare(Object val1, Object val2, boolean ignoreCase,
	    boolean debug) {
		if (val1 == val2)
			return 0;
		else if (val1 == null)
			return -1;
		else if (val2 == null)
			return 1;

		// Any Comparable other than String or File decides by its own compareTo; strings and files
		// fall through to equals and then to chunked comparison.
		if (val1 instanceof Comparable && !(val1 instanceof String)
		    && !(val1 instanceof File))
			return ((Comparable) val1).compareTo(val2);
		else if (val1.equals(val2))
			return 0;
		else if (val1 instanceof Number && val2 instanceof Number) {
			double d1 = ((Number) val1).doubleValue();
			double d2 = ((Number) val2).doubleValue();

			return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
		}

		String str1 = val1.toString();
		String str2 = val2.toString();

		if (str1 == str2)
			return 0;
		else if (str1 == null)
			return -1;
		else if (str2 == null)
			return 1;

		Chunk chunk1 = nextChunk(str1, null), chunk2 = nextChunk(str2, null);

		// If one string runs out of chunks first, it sorts before the other, so "a1" precedes
		// "a1b".
		while (chunk1 != null && chunk2 != null) {
			int cmp = compare(chunk1, chunk2, ignoreCase);

			if (cmp != 0)
				return cmp;

			chunk1 = nextChunk(str1, chunk1);
			chunk2 = nextChunk(str2, chunk2);
		}

		if (chunk1 == chunk2)
			return 0;
		else if (chunk1 == null)
			return -1;
		else
			return 1;
	}

	private static int compare(Chunk chunk1, Chunk chunk2, boolean ignoreCase) {
		String s1 = chunk1.toString(), s2 = chunk2.toString();

		if (s1.equals(s2))
			return 0;
		else if (chunk1.isNumber && chunk2.isNumber) {
			// After trimming, the integer parts are zero-padded to equal length, so comparing them
			// as text gives numeric order: "9" against "10" becomes "09" against "10".
			s1 = s1.trim();
			s2 = s2.trim();

			int p1 = s1.indexOf('.');
			int p2 = s2.indexOf('.');

			String intPart1 = p1 < 0 ? s1 : s1.substring(0, p1);
			String intPart2 = p2 < 0 ? s2 : s2.substring(0, p2);

			while (intPart1.length() < intPart2.length())
				intPart1 = "0" + intPart1;

			while (intPart2.length() < intPart1.length())
				intPart2 = "0" + intPart2;

			int cmp = intPart1.compareTo(intPart2);

			if (cmp < 0)
				return -1;
			else if (cmp > 0)
				return 1;

			// With equal integer parts, a number without a period sorts first, so "5" precedes
			// "5.0".
			if (p1 < 0 && p2 >= 0)
				return -1;
			else if (p2 < 0 && p1 >= 0)
				return 1;

			String f1 = s1.substring(p1 + 1);
			String f2 = s2.substring(p2 + 1);

			// Fractions are right-padded with zeros, so "1.5" against "1.25" compares "50" with
			// "25" and returns 1.
			while (f1.length() < f2.length())
				f1 = f1 + "0";

			while (f2.length() < f1.length())
				f2 = f2 + "0";

			cmp = f1.compareTo(f2);

			if (cmp < 0)
				return -1;
			else if (cmp > 0)
				return 1;

			// If still tied, the shorter trimmed text comes first ("1.5" before "1.50"), then the
			// chunk with more leading spaces.
			cmp = s1.length() - s2.length();

			if (cmp < 0)
				return -1;
			else if (cmp > 0)
				return 1;

			cmp = chunk1.length() - chunk2.length();

			if (cmp < 0)
				return 1;
			else if (cmp > 0)
				return -1;
		}

		// Text chunks, and number chunks tied on every test above, fall back to the collator;
		// PRIMARY strength makes it ignore case.
		int cmp;

		synchronized (collator) {
			collator.setStrength(ignoreCase ? Collator.PRIMARY : Collator.TERTIARY);
			cmp = collator.compare(s1, s2);
		}

		return cmp;
	}
}
