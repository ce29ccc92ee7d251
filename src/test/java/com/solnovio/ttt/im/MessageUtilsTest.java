/*
 * Round-trips chat message bodies through `MessageUtils`: `toXml` builds the `<msg>` element with
 * addressing attributes and a contentType, and `parserMessage` rebuilds the typed body. It checks
 * text escaping and each body type's fields, including the two-argument `toXml` form that drops
 * local-only fields such as file paths and listened state. The last test covers
 * `tranStrToXmlBody`, which restores escaped link markup in some inputs.
 */
package com.solnovio.ttt.im;

import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.FLinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.LinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.MsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestIntroMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.im.util.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat message XML (the body of an XMPP message) both ways. */
@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {

    /**
     * Builds a message with fixed addressing so the attribute order in the produced XML can be
     * asserted as a prefix.
     */
    static Message msg(MsgBody body) {
        Message m = new Message();
        m.to = "2@localhost";
        m.creator = "1@localhost";
        m.uuid = "u-1";
        m.setMsgBody(body);
        return m;
    }

    @Test
    public void textKeepsMarkupCjkEmojiAndLines() {
        // Mixes characters XML must escape, CJK, an emoji and a newline to check that all survive
        // the round trip.
        String text = "a < b & \"c\" 你好 😀\nline2";
        String xml = MessageUtils.toXml(msg(new TextMsgBody(text)));
        // Attributes come in the order to, creator, uuid, contentType, and "<" and "&" in the text
        // are escaped.
        assertTrue(xml, xml.startsWith("<msg to=\"2@localhost\" creator=\"1@localhost\" uuid=\"u-1\" contentType=\"text\">a &lt; b &amp;"));
        Message back = MessageUtils.parserMessage(xml);
        assertEquals(text, ((TextMsgBody) back.getMsgBody()).content);
        assertEquals("1@localhost", back.creator);
        assertEquals("u-1", back.uuid);
        // Input that is not message XML yields null rather than an exception.
        assertNull(MessageUtils.parserMessage("plain words"));
    }

    @Test
    public void localPathsStayOutOfTheSentForm() {
        VoiceMsgBody voice = new VoiceMsgBody();
        voice.url = "http://h/f?a=1&b=2";
        voice.localPath = "file:///sd/v.ilbc";
        voice.duration = 3;
        voice.hasListen = true;
        // Passing true gives the sent form, which must carry neither the local file path nor the
        // listened flag.
        String sent = MessageUtils.toXml(msg(voice), true);
        assertFalse(sent, sent.contains("localPath") || sent.contains("hasListen"));
        VoiceMsgBody got = (VoiceMsgBody) MessageUtils.parserMessage(sent).getMsgBody();
        assertEquals("http://h/f?a=1&b=2", got.url);
        assertEquals(3f, got.duration, 0);
        // Since `hasListen` was not sent, it comes back false after parsing.
        assertFalse(got.hasListen);
        // The one-argument form keeps the local path, for the stored copy of the message.
        assertEquals("file:///sd/v.ilbc", ((VoiceMsgBody) MessageUtils.parserMessage(MessageUtils.toXml(msg(voice))).getMsgBody()).localPath);

        ImageMsgBody img = new ImageMsgBody();
        img.url = "http://h/i.jpg";
        img.imgLocalPath = "file:///sd/i.jpg";
        img.base64 = "iVBOR=";
        img.width = 640;
        img.height = 480;
        // The sent image form drops the local path but keeps the URL, size and base64 thumbnail.
        ImageMsgBody gotImg = (ImageMsgBody) MessageUtils.parserMessage(MessageUtils.toXml(msg(img), true)).getMsgBody();
        assertEquals("http://h/i.jpg", gotImg.url);
        assertNull(gotImg.imgLocalPath);
        assertEquals(480, gotImg.height);
        assertEquals("iVBOR=", gotImg.base64);
    }

    @Test
    public void linksAndRequests() {
        LinkMsgBody link = new LinkMsgBody();
        link.title = "项目";
        link.url = "solnovio://startups/101";
        LinkMsgBody gotLink = (LinkMsgBody) MessageUtils.parserMessage(MessageUtils.toXml(msg(link))).getMsgBody();
        assertEquals("项目", gotLink.title);
        assertEquals("solnovio://startups/101", gotLink.url);

        FLinkMsgBody flink = new FLinkMsgBody();
        flink.url = "http://h/s";
        // A zero amount must come back as 0, not be lost as an absent value.
        flink.amount = 0L;
        flink.raised = 5L;
        FLinkMsgBody gotF = (FLinkMsgBody) MessageUtils.parserMessage(MessageUtils.toXml(msg(flink))).getMsgBody();
        assertEquals(Long.valueOf(0), gotF.amount);
        assertEquals(Long.valueOf(5), gotF.raised);

        RequestIntroMsgBody intro = new RequestIntroMsgBody();
        intro.title = "约谈请求";
        intro.desc = "第一行\n第二行";
        intro.reqId = 42;
        intro.actTitle = "接受";
        RequestIntroMsgBody gotIntro = (RequestIntroMsgBody) MessageUtils.parserMessage(MessageUtils.toXml(msg(intro))).getMsgBody();
        assertEquals("第一行\n第二行", gotIntro.desc);
        assertEquals(42, gotIntro.reqId);
        // A result that was never set parses back as null.
        assertNull(gotIntro.result);

        RequestReferMsgBody refer = new RequestReferMsgBody();
        refer.subtitle = "云图科技";
        refer.url = "http://h/startups/101";
        Message gotRefer = MessageUtils.parserMessage(MessageUtils.toXml(msg(refer)));
        // The refer body is tagged "request/refer" in contentType.
        assertEquals("request/refer", gotRefer.contentType);
        assertEquals("云图科技", ((RequestReferMsgBody) gotRefer.getMsgBody()).subtitle);
    }

    @Test
    public void escapedLinkAfterTextIsRestored() {
        // An escaped link tag pair after text is unescaped, with `&quot;` restored as well.
        assertEquals("看看<link url=\"u\"></link>!", MessageUtils.tranStrToXmlBody("看看&lt;link url=&quot;u&quot;&gt;&lt;/link&gt;!"));
        // This input comes back unchanged, with its link markup still escaped.
        assertEquals("&lt;link x&gt;&lt;/link&gt;", MessageUtils.tranStrToXmlBody("&lt;link x&gt;&lt;/link&gt;"));
        // a closing tag typed before the opening one is plain text
        assertEquals("a&lt;/link&gt; x &lt;link y", MessageUtils.tranStrToXmlBody("a&lt;/link&gt; x &lt;link y"));
    }
}
