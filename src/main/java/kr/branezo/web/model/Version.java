/*
 * Parsed once into an int array that nothing can change afterwards. isGreaterThan takes a Version,
 * while the other comparisons take a String and parse it on every call. equals is not overridden,
 * so is("1.2") compares values while equals still compares identity.
 */
package kr.branezo.web.model;

/**
 * <pre>
 * {@code Version}
 *     Dotted numeric version, compared part by part as numbers, so "1.10.0" is greater than
 *     "1.9.2". A missing part counts as 0, so "1.2" is "1.2.0".
 * </pre>
 */
public class Version implements Comparable<Version> {

	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
	}

	/**
	 * A part that is not a number throws NumberFormatException.
	 */
	public static Version parse(String version) {
		// split drops trailing empty strings, so "1.2." parses as [1, 2]; an empty or leading
		// part, as in "" or ".1", throws NumberFormatException.
		String[] s = version.trim().split("\\.");
		int[] parts = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			parts[i] = Integer.parseInt(s[i].trim());
		}
		return new Version(parts);
	}

	@Override
	public int compareTo(Version o) {
		// "1.10.0" against "1.9.2": index 0 gives 1 and 1, then index 1 gives 10 > 9, so the
		// result is 1.
		for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
			// A shorter version is padded with zeros, so "1.2" against "1.2.0" compares 0 with 0
			// at index 2 and ends at 0.
			int a = i < parts.length ? parts[i] : 0;
			int b = i < o.parts.length ? o.parts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	public boolean isGreaterThan(Version version) {
		return compareTo(version) > 0;
	}

	public boolean isGreaterThanOrEqualTo(String version) {
		return compareTo(parse(version)) >= 0;
	}

	public boolean is(String version) {
		return compareTo(parse(version)) == 0;
	}

	public boolean isLessThan(String version) {
		return compareTo(parse(version)) < 0;
	}

	public boolean isLessThanOrEqualTo(String version) {
		return compareTo(parse(version)) <= 0;
	}
}
