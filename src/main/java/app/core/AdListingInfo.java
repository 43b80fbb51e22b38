/*
 * Mutable holder with no behavior; callers set and read its public fields directly, which start at
 * zero, false or null.
 */
package app.core;

/**
 * Data class holding ad listing information.
 */
public final class AdListingInfo {
    public int position;
    public int count;
    public String url;
    public String name;
    public String label;
    public boolean enabled;
    public int width;
    public int height;
    public int rank;
    public double ratio;
    public double score;
}
