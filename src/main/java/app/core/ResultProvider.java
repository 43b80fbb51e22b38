package app.core;

/**
 * Interface whose single method, getResult, hands back a Result.
 */
public interface ResultProvider<T> {

    Result getResult();
}
