package app.core;

import app.core.t;
import app.core.u1f3e;
import app.core.u217d;
import app.core.u2bd;
import app.core.ue1a;

final class EnumTypeAdapterFactory implements ue1a {
    @Override
    final public <T> u2bd<T> ۦ(u217d context, t<T> type) {
        Class rawType = type.ۦ;
        // Returns null for non-enum types and for Enum itself.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // Enum constants with bodies are anonymous subclasses, so the declaring enum class is
        // used.
        if (!rawType.isEnum()) {
            rawType = rawType.getSuperclass();
        }
        u2bd<T> tTypeAdapter = new u1f3e.ufb48<>(rawType);
        return tTypeAdapter;
    }
}
