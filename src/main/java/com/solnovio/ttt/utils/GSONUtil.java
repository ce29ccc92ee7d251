package com.solnovio.ttt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solnovio.ttt.model.EntityView;
import com.solnovio.ttt.model.Role;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * One shared Gson for the whole app. EntityView and Role are read through their own adapters
 * (exact types only, since the adapters call this Gson again for the concrete classes). A
 * java.util.regex.Pattern travels as its pattern string, so Gson never reflects on its internals.
 */
public class GSONUtil {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(EntityView.class, new EntityView.JsonAdapter())
            .registerTypeAdapter(Role.class, new Role.RoleJsonAdapter())
            .registerTypeAdapter(Pattern.class, new PatternAdapter())
            .create();

    private static final JsonParser parser = new JsonParser();

    public static Gson getGsonInstence() {
        return gson;
    }

    public static JsonParser getGsonParser() {
        return parser;
    }

    private static class PatternAdapter extends TypeAdapter<Pattern> {
        @Override
        public void write(JsonWriter out, Pattern value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.pattern());
            }
        }

        @Override
        public Pattern read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Pattern.compile(in.nextString());
        }
    }
}
