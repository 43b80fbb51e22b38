package app.core;

import java.io.IOException;

/**
 * Loads a model into a Resource at a given width and height.
 */
public interface ResourceLoader<T, Z> {
    String getId();

    Resource<Z> load(T model, int width, int height) throws IOException;
}
