/*
 * Reads and writes boolean JSON values. Reading turns a null token into null, a string token into
 * a value through Boolean.parseBoolean, and any other token into a value through nextBoolean.
 * Writing emits null, or emits any pending property name first and then a raw true/false literal.
 */
package app.core;

import java.io.IOException;

final class BooleanTypeAdapter extends TypeAdapter<Object>
{
	@Override
	public final Object read(JsonReader in) throws IOException 
	{
		JsonToken peek = in.peek();
		if (peek == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		/* accept booleans written as strings */
		if (peek == JsonToken.STRING) return(Boolean.parseBoolean(in.nextString()));
		return in.nextBoolean();
	}

	@Override
	public final void write(JsonWriter out, Object value) throws IOException 
	{
		Boolean booleanValue = (Boolean) value;
		if (booleanValue == null) out.nullValue();
		else {
			if (out.deferredName != null) 
			{
				out.beforeName();
				out.string(out.deferredName);
				out.deferredName = null;
			}
			out.beforeValue();
			out.out.write(booleanValue ? "true" : "false");
		}
	}
}
