package com.solnovio.ttt.testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in backend (stubs/backend, package backend) in this JVM on 127.0.0.1:18080, once per JVM,
 * and reads the SMS codes it prints ("SMS <phone> <code>") from a copy of System.out.
 * The started state is kept in the system properties, as Robolectric may load this class more than once.
 * The backend registers chat accounts through stubs/xmpp/prosody.cfg.lua unless -Dprosody.config says otherwise.
 */
public final class BackendServer {
    /** 18080, as the shipped settings name; -Dbackend.port=N moves it (AppTest then points the app there). */
    public static final int PORT = Integer.getInteger("backend.port", 18080);
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static final String KEY = "ttt.backend.out";

    private BackendServer() {
    }

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(KEY) != null) return;
        backend.Backend.start(PORT);
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); copy.write(b); }
            @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); copy.write(b, off, len); }
            @Override public void flush() { out.flush(); }
        }, true));
        System.getProperties().put(KEY, copy);
    }

    /** The latest SMS code the backend printed for this phone, or null. */
    public static String smsCode(String phone) {
        Object copy = System.getProperties().get(KEY);
        if (copy == null) return null;
        Matcher m = Pattern.compile("SMS " + Pattern.quote(phone) + " (\\d+)").matcher(copy.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }
}
