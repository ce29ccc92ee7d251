/*
 * Gson adapter that reads and writes a polymorphic EntityView as a Startup, User or Tag. On input
 * it picks the class from the JSON model field. On output it picks the class from the object's
 * runtime type. Both directions hand the work to the shared Gson from GSONUtil.
 */
package com.solnovio.ttt.model;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EntityView {

    public static class JsonAdapter implements JsonDeserializer<EntityView>, JsonSerializer<EntityView> {
        @Override
        public EntityView deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }

            EntityView ev = null;

            // getAsJsonObject throws IllegalStateException when the element is an array or a
            // primitive rather than an object.
            JsonObject jo = json.getAsJsonObject();
            // A missing or empty model field skips every branch, so the result is null instead of
            // an error.
            String modelName = jo.has("model") ? jo.get("model").getAsString() : null;
            if (modelName != null && modelName.length() > 0) {
                // valueOf throws IllegalArgumentException for any name other than Startup, User or
                // Tag, and the match is case-sensitive.
                Const.EntityType ent = Const.EntityType.valueOf(modelName);
                if (ent == Const.EntityType.Startup) {
                    ev = GSONUtil.getGsonInstence().fromJson(json, Startup.class);
                } else if (ent == Const.EntityType.User) {
                    ev = GSONUtil.getGsonInstence().fromJson(json, User.class);
                } else if (ent == Const.EntityType.Tag) {
                    ev = GSONUtil.getGsonInstence().fromJson(json, Tag.class);
                }
            }

            return ev;
        }

        @Override
        public JsonElement serialize(EntityView src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                // A null source serializes to null.
                return null;
            }

            // Any EntityView that is not a Startup, User or Tag falls through all branches and
            // returns null.
            JsonElement je = null;
            if (src instanceof Startup) {
                Startup startup = (Startup) src;
                je = GSONUtil.getGsonInstence().toJsonTree(startup);
            } else if (src instanceof User) {
                User user = (User) src;
                je = GSONUtil.getGsonInstence().toJsonTree(user);
            } else if (src instanceof Tag) {
                Tag tag = (Tag) src;
                je = GSONUtil.getGsonInstence().toJsonTree(tag);
            }

            return je;
        }
    }
}
