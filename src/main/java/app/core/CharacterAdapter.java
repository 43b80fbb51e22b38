package app.core;

import java.io.IOException;

final class CharacterAdapter extends ValueAdapter {

    @Override
    public final void write(JsonOutput output, Object obj) throws IOException {
        Character ch = (Character) obj;
        // A null character is written as a JSON null value, not as an empty string.
        output.value(ch == null ? null : String.valueOf(ch));
    }

    @Override
    public final Object read(JsonInput input) throws IOException {
        if (input.peek() == JsonTokenType.NULL) {
            input.nextNull();
            return null;
        }
        String str = input.nextString();
        // Only strings of exactly one char are accepted. Empty or longer strings throw
        // JsonFormatException.
        if (str.length() == 1) {
            return Character.valueOf(str.charAt(0));
        }
        throw new JsonFormatException("Expecting character, got: ".concat(String.valueOf(str)));
    }
}
