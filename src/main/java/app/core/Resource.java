package app.core;

/**
 * A loaded value of type Z with a reported size and a recycle hook.
 */
public interface Resource<Z> {
    int getSize();

    Z get();

    void recycle();
}
