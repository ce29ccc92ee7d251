package com.solnovio.ttt.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.solnovio.ttt.constant.CacheConst;
import com.solnovio.ttt.controller.relation.MyRelationshipActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.ContactsUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.promotion.relation.UploadRelationGuide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's relations (人脉): built by the server from the phone contacts the user uploads.
 * User.degree == -2 means the user has not uploaded them yet.
 */
public class RelationService {
    private static RelationService instance;

    public static RelationService getInstance() {
        if (instance == null) {
            instance = new RelationService();
        }
        return instance;
    }

    /**
     * Returns true if the signed-in user's relations are open. Otherwise offers to open them
     * (upload the contacts) with promptMsg and returns false.
     */
    public boolean checkHasUploadContacts(final Context ctx, String promptMsg) {
        User me = AccountService.getInstance().me;
        if (me != null && me.degree != null && me.degree == -2) {
            new DialogConfirm(ctx).show("开启人脉", promptMsg, "立即开启", new DialogConfirm.OnClickListener() {
                @Override
                public boolean onClick(AlertDialog dialog) {
                    MyRelationshipActivity.startUploadContacts(ctx);
                    return false;
                }
            }, "取消", null, true);
            return false;
        }
        return true;
    }

    /**
     * POST /relation/contacts {contacts:[{name, phone}]} (ContactsUtil.Contact). On success the relations
     * count as open: config isUploadContacts, /me reloaded (its degree), the upload guides in the
     * lists hidden, the phones remembered as uploaded. The response is then passed on to handler.
     */
    public void uploadContacts(final Context ctx, final List<ContactsUtil.Contact> contacts, UiSafeHttpResponseHandler handler) {
        BaseRequest request = new BaseRequest() {
            @Override
            public String getUrl() {
                return super.getUrl() + "/relation/contacts";
            }

            @Override
            public int getMethod() {
                return Request.Method.POST; // POST
            }

            @Override
            public Map<String, Object> getParams() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("contacts", contacts);
                return params;
            }
        };
        final Context appCtx = ctx.getApplicationContext();
        NetworkManager.startQuery(request, new HttpJsonResponseHandler(handler) {
            @Override
            public boolean onSuccessJson(JsonElement json) {
                ConfigUtil.setConfig("isUploadContacts", true, true);
                rememberUploaded(appCtx, contacts);
                User me = AccountService.getInstance().me;
                if (me != null && me.degree != null && me.degree == -2) {
                    me.degree = null; // no longer "not uploaded"; /me brings the real value
                }
                AccountService.getInstance().loadMyInfoFormServer(appCtx, null);
                appCtx.sendBroadcast(new Intent(UploadRelationGuide.BROADCAST_HIDE));
                return false;
            }
        });
    }

    /**
     * Adds the phones to the CacheConst.UploadedPhones list (a JSON array of phones), which
     * ContactsUtil.getContactsAsync leaves out as already uploaded.
     */
    private void rememberUploaded(Context ctx, List<ContactsUtil.Contact> contacts) {
        Gson gson = GSONUtil.getGsonInstence();
        Set<String> phones = new LinkedHashSet<String>();
        String cached = CacheService.getInstance().getCache(ctx, CacheConst.UploadedPhones);
        if (cached != null && cached.length() > 0) {
            List<String> old = gson.fromJson(cached, new TypeToken<List<String>>() {}.getType());
            if (old != null) {
                phones.addAll(old);
            }
        }
        for (ContactsUtil.Contact contact : contacts) {
            phones.add(contact.phone);
        }
        CacheService.getInstance().putCache(ctx, CacheConst.UploadedPhones, gson.toJson(phones));
    }
}
