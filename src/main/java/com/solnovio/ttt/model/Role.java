/*
 * Role links a member, a User or a Startup held as EntityView, to a startup with a RoleType,
 * title, period and two audit states. RoleJsonAdapter builds it by hand from JSON. It reads each
 * field, uses defaults for absent ones, and resolves the member's concrete class from its model
 * field.
 */
package com.solnovio.ttt.model;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class Role {

    public Long     id;
    public boolean  current;
    public Const.RoleType role;
    public String   title;
    public Long     started;
    public Long     ended;
    public Const.Audit    audit;
    public Const.Audit    memberAudit;
    public Startup  startup;
    public String   desc;
    public EntityView member;

    public static class RoleJsonAdapter implements JsonDeserializer<Role>{
        @Override
        public Role deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            Role role = null;
            if (json != null && !json.isJsonNull()) {
                JsonObject jo = json.getAsJsonObject();
                role = new Role();
                // id is required: when it is absent, jo.get returns null and the call throws
                // NullPointerException.
                role.id = jo.get("id").getAsLong();

                // startup is read through a cast to JsonObject, so it must be an object or absent;
                // when absent it stays null.
                JsonObject startupJo = jo.getAsJsonObject("startup");
                if (startupJo != null && !startupJo.isJsonNull()) {
                    role.startup = GSONUtil.getGsonInstence().fromJson(startupJo, Startup.class);
                }

                // role is required and must match a RoleType name exactly, or valueOf throws.
                role.role = Const.RoleType.valueOf(jo.get("role").getAsString());
                role.title = jo.has("title") ? jo.get("title").getAsString() : null;
                role.started = jo.has("started") ? jo.get("started").getAsLong() : null;
                role.ended = jo.has("ended") ? jo.get("ended").getAsLong() : null;
                // A missing current flag defaults to false, while the other optional fields
                // default to null.
                role.current = jo.has("current") ? jo.get("current").getAsBoolean() : false;
                role.audit = jo.has("audit") ? Const.Audit.valueOf(jo.get("audit").getAsString()) : null;
                role.memberAudit = jo.has("memberAudit") ?
                        Const.Audit.valueOf(jo.get("memberAudit").getAsString()) : null;

                // Only member needs the has check before getAsJsonObject, and the result is still
                // tested for null before use.
                JsonObject memberJo = jo.has("member") ? jo.getAsJsonObject("member") : null;
                if (memberJo != null && !memberJo.isJsonNull()) {
                    // The member's model must name an EntityType. A Tag passes valueOf but matches
                    // no branch, so member stays null; an unknown name throws
                    // IllegalArgumentException.
                    Const.EntityType ent = Const.EntityType.valueOf(memberJo.get("model").getAsString());
                    if (ent == Const.EntityType.Startup) {
                        role.member = GSONUtil.getGsonInstence().fromJson(memberJo, Startup.class);
                    } else if (ent == Const.EntityType.User) {
                        role.member = GSONUtil.getGsonInstence().fromJson(memberJo, User.class);
                    }
                }
            }

            return role;
        }
    }
}
