package de.altavex.waxed3dholo.importer;

import java.io.IOException;
import java.io.StringReader;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Reads model files with Gson in strict mode. Objects become maps (document order kept), arrays
 * become lists, every number becomes Double. Malformed input throws IllegalArgumentException.
 */
public final class SimpleJsonParser {

    private static final Gson GSON = new Gson();

    private SimpleJsonParser() {
    }

    public static Object parse(String json) {
        if (json == null) throw new IllegalArgumentException("JSON text is null");
        try {
            // A leading byte order mark is skipped by the reader.
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setStrictness(Strictness.STRICT);
            Object value = GSON.getAdapter(Object.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Unexpected trailing content");
            return value;
        } catch (IOException | JsonParseException | IllegalStateException error) {
            // Gson adds a troubleshooting link on a second line; the first line names the position.
            throw new IllegalArgumentException("Invalid JSON: " + String.valueOf(error.getMessage()).lines().findFirst().orElse(""), error);
        }
    }
}
