package base.comparators;

import com.mentor.chs.api.IXObject;

import java.util.Comparator;

/**
 * Natural, number-aware order: digit runs compare by value, so "ICD2" comes before "ICD10".
 * Strings are compared directly, host objects by the given attribute ("Name" by default) and
 * anything else by its text. Nulls come first.
 */
public class AlphaNumComparator<T> implements Comparator<T> {

	private final String attributeName;

	public AlphaNumComparator() {
		this("Name");
	}

	public AlphaNumComparator(String attributeName) {
		this.attributeName = attributeName;
	}

	@Override
	public int compare(T o1, T o2) {
		String s1 = textOf(o1), s2 = textOf(o2);
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			int endI = chunkEnd(s1, i), endJ = chunkEnd(s2, j);
			String c1 = s1.substring(i, endI), c2 = s2.substring(j, endJ);
			int result;
			if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))) {
				// Leading zeros are dropped, then the longer run of digits is the larger number.
				String n1 = c1.replaceFirst("^0+(?=.)", ""), n2 = c2.replaceFirst("^0+(?=.)", "");
				result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
			} else {
				result = c1.compareToIgnoreCase(c2);
			}
			if (result != 0) {
				return result;
			}
			i = endI;
			j = endJ;
		}
		int rest = (s1.length() - i) - (s2.length() - j);
		// Names that differ only in case or leading zeros still get a fixed order.
		return rest != 0 ? rest : s1.compareTo(s2);
	}

	private String textOf(Object o) {
		if (o == null || o instanceof String) {
			return (String) o;
		}
		if (o instanceof IXObject) {
			return ((IXObject) o).getAttribute(attributeName);
		}
		return o.toString();
	}

	private static int chunkEnd(String s, int start) {
		boolean digit = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
			end++;
		}
		return end;
	}
}
