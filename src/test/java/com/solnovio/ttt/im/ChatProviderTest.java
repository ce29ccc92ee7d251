/*
 * Exercises the chat content provider through the application's ContentResolver. It inserts,
 * queries, updates and deletes rows on `CONTENT_URI` and its per-id form while observers record
 * every notified URI. Observer callbacks go through a main-looper handler, so each batch of
 * operations is followed by idling that looper before `seen` is checked. The unread counter kept
 * in `ConfigUtil` and the notify-suppressing flag are checked along the way.
 */
package com.solnovio.ttt.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The chat provider's URIs - CRUD on chat and chat/#, and the notify-only URIs its observers follow. */
@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {

    /**
     * Notified URIs in arrival order; it is cleared between phases so each check sees only that
     * phase's notifications.
     */
    final List<String> seen = new ArrayList<String>();

    /**
     * Registers with descendants enabled, so notifications on sub-paths such as ".../insert/<id>"
     * reach an observer of the base URI.
     */
    void observe(ContentResolver cr, Uri uri) {
        cr.registerContentObserver(uri, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                seen.add(changed.toString());
            }
        });
    }

    @Test
    public void crudAndNotifications() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String c = "content://" + ChatProvider.AUTHORITY;
        observe(cr, ChatProvider.CHAT_INSERT_URI);
        observe(cr, ChatProvider.CHAT_UPDATE_URI);
        observe(cr, ChatProvider.CHAT_DELETE_URI);
        observe(cr, ChatProvider.JID_CHATS_URI);
        observe(cr, ChatProvider.URI_NEW_MSG_COUNT);
        // The counter is read first so the test works whatever value earlier runs left behind.
        int before = ConfigUtil.getIntConfig("newMsgCount", 0);

        ContentValues v = new ContentValues();
        v.put("jid", "9@localhost/x");
        v.put("direction", 0);  // incoming, unread
        v.put("body", "<msg/>");
        v.put("date", 200L);
        Uri row = cr.insert(ChatProvider.CONTENT_URI, v);
        // The new row's id is the last path segment of the returned URI, and the notified URIs end
        // with it.
        long id = Long.parseLong(row.getLastPathSegment());
        // The second row is outgoing and older, so only the first insert raises the unread count:
        // two inserts, +1.
        v.put("direction", 1);
        v.put("date", 100L);
        cr.insert(ChatProvider.CONTENT_URI, v);
        // Runs the queued observer callbacks before `seen` is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, ConfigUtil.getIntConfig("newMsgCount", 0));
        assertTrue(seen.toString(), seen.contains(c + "/insert/" + id));
        // The jid is percent-encoded in the path, so "@" becomes %40 and "/" becomes %2F.
        assertTrue(seen.toString(), seen.contains(c + "/jidchats/9%40localhost%2Fx/insert/" + id));
        assertTrue(seen.toString(), seen.contains(c + "/newMsgCount/" + (before + 1)));

        Cursor all = cr.query(ChatProvider.CONTENT_URI, null, "jid=?", new String[]{"9@localhost/x"}, null);
        all.moveToFirst();
        // The row dated 100 comes first even though it was inserted second, so the default order
        // is by date ascending.
        assertEquals(100L, all.getLong(all.getColumnIndex("date")));  // oldest first by default
        all.close();

        seen.clear();
        ContentValues read = new ContentValues();
        read.put("hasRead", true);
        read.put(ChatProvider.FLAG_IGNORE_NOTIFY_OBSERVER, true);
        // Setting the flag updates the one row by id without notifying any observer.
        assertEquals(1, cr.update(Uri.withAppendedPath(ChatProvider.CONTENT_URI, "" + id), read, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.toString(), seen.isEmpty());
        read.put(ChatProvider.FLAG_IGNORE_NOTIFY_OBSERVER, false);
        cr.update(Uri.withAppendedPath(ChatProvider.CONTENT_URI, "" + id), read, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.toString(), seen.contains(c + "/update/" + id));
        assertTrue(seen.toString(), seen.contains(c + "/jidchats/9%40localhost%2Fx/update/" + id));
        Cursor one = cr.query(Uri.withAppendedPath(ChatProvider.CONTENT_URI, "" + id), null, null, null, null);
        one.moveToFirst();
        // The boolean `hasRead` is stored and read back as 1.
        assertEquals(1, one.getInt(one.getColumnIndex("hasRead")));
        one.close();

        assertEquals(1, cr.delete(Uri.withAppendedPath(ChatProvider.CONTENT_URI, "" + id), null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.toString(), seen.contains(c + "/delete/" + id));
        assertTrue(seen.toString(), seen.contains(c + "/jidchats/9%40localhost%2Fx/delete/" + id));
        // After the delete by id, only the outgoing row is left for this jid, so the delete by jid
        // removes exactly 1.
        assertEquals(1, cr.delete(ChatProvider.CONTENT_URI, "jid=?", new String[]{"9@localhost/x"}));
        try {
            // The per-id URI accepts query, update and delete but refuses insert with
            // IllegalArgumentException.
            cr.insert(Uri.withAppendedPath(ChatProvider.CONTENT_URI, "5"), v);
            fail("insert into chat/# is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
