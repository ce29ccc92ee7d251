/*
 * Lists the address book's phone numbers on a background thread and drops those already recorded
 * as uploaded, so only new contacts reach the caller. getContactsAsync loads the uploaded set from
 * CacheService, then readContacts queries the contacts provider and runs each number through
 * normalizePhone, deduplicating as it goes. The result or an error is passed to the UiSafeHandler.
 */
package com.solnovio.ttt.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.gson.reflect.TypeToken;
import com.solnovio.ttt.constant.CacheConst;
import com.solnovio.ttt.helper.UiSafeHandler;
import com.solnovio.ttt.service.CacheService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the phone's address book (needs READ_CONTACTS).
 * The phones already uploaded are kept by the uploader in CacheService under
 * CacheConst.UploadedPhones, as a JSON array of phone strings (normalised like Contact.phone).
 */
public class ContactsUtil {
    public static final String TAG = "ContactsUtil";

    public static class Contact {
        public String name;
        /** digits only, with a leading "+" kept */
        public String phone;

        public Contact() {
        }

        public Contact(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }
    }

    /**
     * On a worker thread, reads the address book and hands the handler (on the main thread) the
     * List&lt;Contact&gt; whose phones are not yet uploaded; trigFailure on error.
     */
    public static void getContactsAsync(final Context ctx, final UiSafeHandler handler) {
        // The application context keeps the worker thread from holding on to an Activity.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or empty cache leaves this set empty, so every contact counts as
                    // new.
                    Set<String> uploaded = new HashSet<String>();
                    String strUploaded = CacheService.getInstance().getCache(appCtx, CacheConst.UploadedPhones);
                    if (strUploaded != null && strUploaded.length() > 0) {
                        List<String> phones = GSONUtil.getGsonInstence().fromJson(strUploaded,
                                new TypeToken<List<String>>(){}.getType());
                        if (phones != null) {
                            uploaded.addAll(phones);
                        }
                    }

                    List<Contact> newContacts = new ArrayList<Contact>();
                    for (Contact contact : readContacts(appCtx)) {
                        // The match works only because both sides went through the same
                        // normalisation; a stored phone in any other format would be offered
                        // again.
                        if (!uploaded.contains(contact.phone)) {
                            newContacts.add(contact);
                        }
                    }
                    handler.trigSuccess(newContacts);
                } catch (Exception e) {
                    Log.e(TAG, "can not read contacts: " + e);
                    handler.trigFailure(-1, "无法读取通讯录");
                }
            }
        }).start();
    }

    private static List<Contact> readContacts(Context ctx) {
        List<Contact> contacts = new ArrayList<Contact>();
        Set<String> seen = new HashSet<String>();
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // The provider can return a null cursor, which yields an empty list.
        if (cursor == null) return contacts;
        try {
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the order of the projection above.
                String name = cursor.getString(0);
                String phone = normalizePhone(cursor.getString(1));
                // seen.add returns false for a repeat, so a number listed twice or under two names
                // is kept once, with the first name the cursor returns; numbers with no digits are
                // dropped.
                if (phone.length() > 0 && seen.add(phone)) {
                    contacts.add(new Contact(name, phone));
                }
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    private static String normalizePhone(String phone) {
        if (phone == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            // A '+' survives only while nothing has been kept yet: "+1 (555) 010-2345" becomes
            // "+15550102345", " +12" becomes "+12", and "12+34" becomes "1234".
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
