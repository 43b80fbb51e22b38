package app.core;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;

/**
 * Gson factory that serialises enums through Gson's built-in enum adapter; returning null for any
 * other type lets Gson try its next factory.
 */
final class EnumTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    final public <T> TypeAdapter<T> create(Gson context, TypeToken<T> type) {
        Class rawType = type.getRawType();
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // A constant with its own body has an anonymous subclass as runtime class, so the
        // declaring enum is its superclass.
        if (!rawType.isEnum()) {
            rawType = rawType.getSuperclass();
        }
        return new TypeAdapters.EnumTypeAdapter<>(rawType);
    }
}
