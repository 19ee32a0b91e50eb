/*
 * Gson adapter that writes a Boolean as a JSON boolean or null, and reads one leniently by
 * choosing a branch from the peeked token.
 */
package com.cyrotro.flambesdk.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a Boolean written as true/false, "true"/"false" or a number (non-zero is true); null stays
 * null.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.booleanValue());
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else if (token == JsonToken.BOOLEAN) {
            return in.nextBoolean();
        } else if (token == JsonToken.NUMBER) {
            // Any number other than zero is true, so 0.0 is false while 2 or -1 is true.
            return in.nextDouble() != 0;
        }
        // Strings count as true only when they are case-insensitive "true" or exactly "1";
        // anything else, including "false" and "yes", is false.
        String text = in.nextString();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
