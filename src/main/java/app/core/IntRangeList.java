package app.core;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Holds a list of integers in the form "[2,4-6,10-]" where commas separate values and hyphens ranges. */
public class IntRangeList {
	/** Used to store ranges of values. */
	final static class IntRange {
		/** The low value of the range. */
		int low;
		/** The high value of the range. */
		int high;
		
		/** Constructor.
		 * @param low The low bound of the range.
		 * @param high The high bound of the range. */
		public IntRange(int low, int high) {
			// Bounds are swapped when given in reverse: (6, 4) stores low 4 and high 6.
			this.low = low <= high ? low : high;
			this.high = low <= high ? high : low;
		}
		
		/** Fills the target with values from the range.
		 * @param target The target array.
		 * @param offset The offset in the target. */
		public final void fill(int[] target, int offset) {
			// The span includes both ends: 4-6 gives 3 values, at offsets 0 to 2.
			int span = this.high - this.low + 1;
			for (int ii=0;ii<span;ii++) target[offset+ii] = this.low + ii;
		}
	}
	
	/** The array of ranges. */
	private ArrayList<IntRange> ranges = new ArrayList<IntRange>();
	/** The cached count of the number of values in the ranges. */
	private int cachedCount = -1;
	/** The source string used to initialise the values. */
	private String source;
	/** The pattern used to extract ranges. */
	private final static Pattern rangePattern = Pattern.compile("([+-]?\\d+)-([+-]?\\d+)");

	/** Constructor.
	 * @param sourceString The specification string. */
	public IntRangeList(String sourceString) {
		// Store the source.
		this.source = sourceString.trim();
		// Construct the handling values.
		if (this.source.startsWith("[") && this.source.endsWith("]")) {
			// Remove the brackets and whitespace.
			String subSource = this.source.substring(1, this.source.length()-1).trim();
			// Extract the ranges.
			String[] allValues = subSource.split("\\s*,\\s*");
			// An empty list "[]" still splits into one empty string, which makes parseInt throw.
			for(String value : allValues) {
				// An open end such as "10-" becomes "10-32767".
				if (value.endsWith("-")) value = value + Short.MAX_VALUE;
				Matcher matcher = IntRangeList.rangePattern.matcher(value);
				// find() also matches inside longer text. A lone "-5" does not match, so it is
				// parsed as a single value.
				if (matcher.find()) {
					// It is a range like "1-5".
					int low = Integer.parseInt(matcher.group(1));
					int high = Integer.parseInt(matcher.group(2));
					this.ranges.add(new IntRange(low, high));
				} else {
					// No range found, so just store the value.
					int singleValue = Integer.parseInt(value);
					this.ranges.add(new IntRange(singleValue, singleValue));
				}
			}
		} else {
			// No delimiters, so just a single number.
			int singleValue = Integer.parseInt(this.source);
			this.ranges.add(new IntRange(singleValue, singleValue));
		}
	}

	/** Returns true if the range contains the specified value.
	 * @param value The value to test.
	 * @return True if the ranges contain the value, otherwise false. */
	public final boolean contains(int value) {
		// Ranges are scanned in order, and overlapping ranges are allowed.
		for(IntRange range : this.ranges)
			if (value >= range.low && value <= range.high) return true;
		return false;
	}

	/** Returns an int array containing all of the values in the ranges.
	 * @return An array that containing all of the ranges specified by the source string. */
	public final int[] toArray() {
		// Overlapping ranges put repeated values in the array. "[2,4-6,10-12]" gives 1+3+3 = 7
		// entries.
		int[] result = new int[this.countValues()];
		int nextPosition = 0;
		for(IntRange range : this.ranges) {
			range.fill(result, nextPosition);
			nextPosition += range.high - range.low + 1;
		}
		return result;
	}

	/** Counts the number of values in the ranges.
	 * @return The number of values that would be returned by toArray. */
	private int countValues() {
		// The cache is never cleared; ranges only change in the constructor.
		if (this.cachedCount >= 0) return this.cachedCount;
		this.cachedCount = 0;
		for(IntRange range : this.ranges)
			this.cachedCount += range.high - range.low + 1;
		return this.cachedCount;
	}
	
	/** Returns the original source string.
	 * @return The original string specifying the ranges. */
	@Override
	public String toString() {
		return this.source;
	}
}
