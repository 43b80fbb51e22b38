/*
 * Gson type adapter that writes a Character as a one-character JSON string and reads it back, with
 * JSON null mapping to null both ways.
 */
package app.core;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class CharacterAdapter extends TypeAdapter<Object> {

    @Override
    public final void write(JsonWriter output, Object obj) throws IOException {
        Character ch = (Character) obj;
        output.value(ch == null ? null : String.valueOf(ch));
    }

    @Override
    public final Object read(JsonReader input) throws IOException {
        // The null token must be consumed with nextNull before returning, or the reader stays
        // positioned on it.
        if (input.peek() == JsonToken.NULL) {
            input.nextNull();
            return null;
        }
        String str = input.nextString();
        // Only a string of exactly one character is accepted; a longer or empty one throws
        // JsonSyntaxException.
        if (str.length() == 1) {
            return Character.valueOf(str.charAt(0));
        }
        throw new JsonSyntaxException("Expecting character, got: ".concat(String.valueOf(str)));
    }
}
