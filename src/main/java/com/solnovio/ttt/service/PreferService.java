/*
 * Holds the current user's preferences: a Prefer object cached under the key "/me/prefer" and
 * three in-memory id sets (followed, intro'd and hidden startups). loadMyPrefer fills the sets
 * from the server reply, and the has... checks read from them. hideStartup changes the hidden set,
 * pushes it to the server and writes all three sets back into the cached Prefer. clear empties the
 * sets and drops the in-memory Prefer.
 */
package com.solnovio.ttt.service;

import android.content.Context;

import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.net.HttpCacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqPutPreferHides;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PreferService {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PreferService instance;

    /**
     * Parsed lazily from the cache by getPrefer; setting it to null makes the next getPrefer parse
     * the cache again.
     */
    private Prefer prefer;

    public Set<Long> followedStartupsIds = new HashSet<>();
    public Set<Long> introsStartupIds = new HashSet<>();
    public Set<Long> hidenStarupIds = new HashSet<>();

    public static PreferService getInstance() {
        if (instance == null) {
            instance = new PreferService();
        }
        return instance;
    }

    /**
     * When the cache is empty it returns null without storing anything, so later calls look again;
     * a parse error is logged and also yields null.
     */
    public Prefer getPrefer(Context ctx) {
        if (prefer == null) {
            String strPrefer = CacheService.getInstance().getCache(ctx, "/me/prefer");
            if (strPrefer == null || strPrefer.length() == 0) {
                return null;
            }

            try {
                prefer = GSONUtil.getGsonInstence().fromJson(strPrefer, Prefer.class);
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return prefer;
    }

    public void clear() {
        prefer = null;
        followedStartupsIds.clear();
        introsStartupIds.clear();
        hidenStarupIds.clear();
    }

    /**
     * Parses a separate Prefer from the cache on every call without touching the prefer field, so
     * changing the returned object does not affect the cached one.
     */
    public Prefer getNewInstancePrefer(Context ctx) {
        Prefer retPrefer = null;

        String strPrefer = CacheService.getInstance().getCache(ctx, "/me/prefer");
        if (strPrefer == null || strPrefer.length() == 0) {
            retPrefer = null;
        }
        else {
            try {
                retPrefer = GSONUtil.getGsonInstence().fromJson(strPrefer, Prefer.class);
            } catch(JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return retPrefer;
    }

    /**
     * Writes the JSON to the cache first and then replaces the in-memory copy, so both hold the
     * same object afterwards.
     */
    public void savePrefer(Context ctx, Prefer newPrefer) {
        CacheService.getInstance().putCache(ctx, "/me/prefer", GSONUtil.getGsonInstence().toJson(newPrefer));
        prefer = newPrefer;
    }

    public boolean hasStartupFollowed(long startupId) {
        return followedStartupsIds.contains(startupId);
    }

    public boolean hasStartupIntroed(long startupId) {
        return introsStartupIds.contains(startupId);
    }

    public boolean hasStartupHiden(long startupId) {
        return hidenStarupIds.contains(startupId);
    }

    /**
     * Requests "/me/prefer" through a caching handler, whose success callback can also be called
     * with a cached reply.
     */
    public void loadMyPrefer(Context ctx, final UiSafeHttpResponseHandler handler) {
        NetworkManager.startQuery(new GetRequest("/me/prefer", null),
                new HttpCacheJsonResponseHandler(handler, "/me/prefer"){
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                PreferService.this.prefer = null; // force reload

                JsonObject res = response.getAsJsonObject();

                // Each field is a comma-separated list of ids. Ids are added to the existing sets,
                // so entries from earlier loads stay until clear is called. A non-numeric entry
                // makes Long.parseLong throw, and that is not caught here.
                if (res.has("intros")) {
                    String strIntros = res.get("intros").getAsString();
                    if (strIntros != null && strIntros.length() > 0) {
                        String[] aIntroIds = strIntros.split(",");
                        if (aIntroIds.length > 0) {
                            for (String strId : aIntroIds) {
                                introsStartupIds.add(Long.parseLong(strId, 10));
                            }
                        }
                    }
                }

                if (res.has("followStartups")) {
                    String strIds = res.get("followStartups").getAsString();
                    if (strIds != null && strIds.length() > 0) {
                        String[] aIds = strIds.split(",");
                        if (aIds.length > 0) {
                            for (String strId : aIds) {
                                followedStartupsIds.add(Long.parseLong(strId, 10));
                            }
                        }
                    }
                }

                if (res.has("hides")) {
                    String strIds = res.get("hides").getAsString();
                    if (strIds != null && strIds.length() > 0) {
                        String[] aIds = strIds.split(",");
                        if (aIds.length > 0) {
                            for (String strId : aIds) {
                                hidenStarupIds.add(Long.parseLong(strId, 10));
                            }
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Updates the set before the server call and the local cache, so both of those see the new id.
     */
    public void hideStartup(Context ctx, long startupId) {
        this.hidenStarupIds.add(startupId);
        savePreferHidensToServer(ctx);
        cacheMyPreferToLocal(ctx);
    }

    public void savePreferHidensToServer(Context ctx) {
        StringBuilder s = new StringBuilder();

        s.delete(0, s.length());
        // Joins the ids with commas and then strips the trailing comma, so {3, 7} becomes "3,7" in
        // HashSet order and an empty set sends an empty string.
        for (Long id : this.hidenStarupIds) {
            s.append(String.valueOf(id)).append(",");
        }
        if (s.length() > 0 && s.lastIndexOf(",") == s.length() - 1) {
            s.deleteCharAt(s.length() - 1);
        }

        ReqPutPreferHides req = new ReqPutPreferHides();
        req.hides = s.toString();
        NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(ctx.getApplicationContext()) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                Log.i("PreferService", "put my prefer succeed");
                return false;
            }
        });
    }

    /**
     * Writes all three sets back into the cached Prefer as comma-joined strings. If getPrefer
     * returns null, nothing is written.
     */
    public void cacheMyPreferToLocal(Context ctx) {
        StringBuilder s = new StringBuilder();

        Iterator<Long> iterator = introsStartupIds.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            s.append(String.valueOf(id)).append(",");
        }
        if (s.length() > 0 && s.lastIndexOf(",") == s.length() - 1) {
            s.deleteCharAt(s.length() - 1);
        }
        String strIntros = s.toString();


        s.delete(0, s.length());
        iterator = followedStartupsIds.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            s.append(String.valueOf(id)).append(",");
        }
        if (s.length() > 0 && s.lastIndexOf(",") == s.length() - 1) {
            s.deleteCharAt(s.length() - 1);
        }
        String strFollowStartups = s.toString();


        s.delete(0, s.length());
        iterator = hidenStarupIds.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            s.append(String.valueOf(id)).append(",");
        }
        if (s.length() > 0 && s.lastIndexOf(",") == s.length() - 1) {
            s.deleteCharAt(s.length() - 1);
        }
        String strHides = s.toString();

        // getPrefer returns the prefer field itself, so the changes below are made to the object
        // that is then serialised.
        Prefer p = this.getPrefer(ctx);
        if (p == null) {
            return;
        }
        p.intros = strIntros;
        p.followStartups = strFollowStartups;
        p.hides = strHides;
        CacheService.getInstance().putCache(ctx, "/me/prefer", GSONUtil.getGsonInstence().toJson(this.prefer));
    }
}
