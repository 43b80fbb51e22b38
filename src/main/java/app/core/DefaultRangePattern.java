/*
 * IntRangeList where both the no-argument form and the input "-1" become "[0-]"; any other string
 * is passed through unchanged.
 */
package app.core;

public final class DefaultRangePattern extends IntRangeList {
	public DefaultRangePattern(String range) {
		super(range.equals("-1") ? "[0-]" : range);
	}
	public DefaultRangePattern() {
		super("[0-]");
	}
}
