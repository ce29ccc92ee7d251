package com.solnovio.ttt.testutil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The chat server of the tests: Debian's prosody with stubs/xmpp/prosody.cfg.lua, started once per JVM on
 * 127.0.0.1:PORT (-Dprosody.port, default 15222 as shipped) with its data in a temporary folder, and stopped by
 * its pid when the JVM exits. The backend's prosodyctl calls are pointed at the same configuration, so every
 * token issued from then on is the user's chat password. Peer is the other side of a chat: a smack client
 * logged in as a seeded user.
 */
public final class ChatServer {
    public static final int PORT = Integer.getInteger("prosody.port", 15222);
    private static final String KEY = "ttt.prosody.pid";

    private ChatServer() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty(KEY) != null) return;
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            throw new IllegalStateException("port " + PORT + " is taken: stop that server or use -Dprosody.port=<free port>");
        } catch (java.net.ConnectException free) {
            // free, as it should be
        }
        final File dir = Files.createTempDirectory("ttt-xmpp").toFile();
        File cfg = new File(dir, "prosody.cfg.lua");
        // the shipped configuration with its two environment settings fixed (a local shadows the ENV_ global)
        String text = "local ENV_TTT_XMPP_DIR = \"" + dir + "\"\nlocal ENV_TTT_XMPP_PORT = \"" + PORT + "\"\n"
                + new String(Files.readAllBytes(Paths.get("stubs/xmpp/prosody.cfg.lua")), StandardCharsets.UTF_8);
        Files.write(cfg.toPath(), text.getBytes(StandardCharsets.UTF_8));
        final Process p = new ProcessBuilder("prosody", "-F", "--config", cfg.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "stdout.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    ProcessHandle.of(p.pid()).ifPresent(ProcessHandle::destroy);
                    p.waitFor(5, TimeUnit.SECONDS);
                    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                } catch (Exception ignored) {
                }
            }
        });
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                break;
            } catch (Exception e) {
                if (!p.isAlive() || i > 100) throw new IllegalStateException("prosody did not start: "
                        + new String(Files.readAllBytes(new File(dir, "stdout.log").toPath()), StandardCharsets.UTF_8));
                Thread.sleep(100);
            }
        }
        System.setProperty("prosody.config", cfg.getPath());
        System.setProperty(KEY, String.valueOf(p.pid()));
    }

    /** A REST call to the backend as the given token (or none); answers the JSON object, or null. */
    public static JsonObject rest(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.URL + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = new String(read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
        return body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null;
    }

    public static byte[] read(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The other side of a chat: logged in to the backend and to the chat server as a seeded user. */
    public static final class Peer {
        public final long id;
        public final String token;
        public final XMPPConnection conn;
        private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

        public Peer(String phone) throws Exception {
            JsonObject login = rest("POST", "/login", null, "{\"countryCode\":\"0086\",\"account\":\"" + phone + "\",\"password\":\"pass1234\"}");
            id = login.get("userId").getAsLong();
            token = login.get("token").getAsString();
            ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", PORT, "localhost");
            cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            conn = new XMPPConnection(cfg);
            conn.connect();
            conn.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
            conn.login(String.valueOf(id), token, "peer");
        }

        public String jid() {
            return id + "@localhost";
        }

        /** Sends a chat message whose body is the given text (the app's msg XML). */
        public void send(long toUserId, String body) {
            Message m = new Message(toUserId + "@localhost", Message.Type.chat);
            m.setBody(body);
            conn.sendPacket(m);
        }

        /** The app's text message format, from this peer to the user. */
        public String text(long toUserId, String text) {
            return "<msg to=\"" + toUserId + "@localhost\" creator=\"" + jid() + "\" uuid=\"" + java.util.UUID.randomUUID()
                    + "\" contentType=\"text\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</msg>";
        }

        /** The next message received, waited for while the app's main looper runs. */
        public Message next() {
            final Message[] got = new Message[1];
            AppTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return (got[0] = inbox.poll()) != null;
                }
            });
            return got[0];
        }

        public void close() {
            conn.disconnect();
        }
    }
}
