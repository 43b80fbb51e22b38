/*
 * Holds a primary and a secondary resource together in public final fields set once at
 * construction.
 */
package app.core;

public final class ResourcePair {
    public final PrimaryResource primary;
    public final SecondaryResource secondary;

    public ResourcePair(PrimaryResource primary, SecondaryResource secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
