/*
 * Runs `NetworkManager` against the test backend: GET queries with extra params, error bodies
 * turned into a failure code and text, cache-aware handlers, and a file upload followed by a
 * download. `Answer` records whichever callback fires so a test can poll it with `await`. The
 * cache tests seed or observe `CacheService` directly. One test swaps `serverUrl` to a counting
 * `HttpServer` to prove that an answer served from cache skips the network request.
 */
package com.solnovio.ttt.net;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.LoginRequest;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NetworkManager's queries, errors, caches, uploads and downloads against the backend (20104: TokenExpiryTest). */
public class NetworkManagerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What one query answered: its JSON, or its failure code and text; and the last progress. */
    static class Answer extends UiSafeHttpJsonResponseHandler {
        /**
         * Set by the success callback; `await` stops once this or `code` is non-null.
         */
        JsonElement json;
        Integer code;
        String desc;
        /**
         * Only the latest progress value is kept, so after a transfer it holds the final byte
         * count.
         */
        long progress;

        Answer() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean onSuccessJson(JsonElement res) {
            json = res;
            return false;
        }

        @Override
        public boolean onFailure(int statusCode, String errorInfo) {
            code = statusCode;
            desc = errorInfo;
            return false;
        }

        @Override
        public boolean onProgress(long current, long total) {
            progress = current;
            return false;
        }

        /**
         * Polls until either callback has recorded a result, and returns this answer for chained
         * reads.
         */
        Answer await() {
            waitFor(() -> json != null || code != null);
            return this;
        }
    }

    /**
     * Starts the request and blocks on its answer.
     */
    static Answer query(IRequest request) {
        Answer a = new Answer();
        NetworkManager.startQuery(request, a);
        return a.await();
    }

    /** A cache handler that notes each answer as "fromCache json" and ends the request on a cached one if asked. */
    private CacheJsonResponseHandler cached(String key, long life, final boolean endOnCache, final List<String> seen) {
        return new CacheJsonResponseHandler(app, null, key, life) {
            @Override
            public boolean onSuccessJson(JsonElement json, boolean fromCache) {
                seen.add(fromCache + " " + json);
                // Returns true only for a cached answer when `endOnCache` is set; the lifetime
                // test shows this stops the network request.
                return fromCache && endOnCache;
            }
        };
    }

    @Test
    public void getAddsItsParamsToAUrlThatHoldsAQuery() {
        // The path already holds "?page=1", so the keyword must be added with "&" for the search
        // to match just one startup.
        JsonObject res = query(new GetRequest("/search/startups?page=1",
                Collections.<String, Object>singletonMap("keyword", "云图"))).json.getAsJsonObject();
        assertEquals(1, res.get("count").getAsInt());
        assertEquals("云图科技", res.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void errorBodyGivesTheFailureCodeAndText() {
        LoginRequest login = new LoginRequest();
        login.countryCode = "0086";
        login.account = "13800000001";
        login.password = "wrong-pass";
        login.deviceId = "test-device";
        Answer a = query(login);
        // Code 20101 and its text come from the error body, not from the HTTP status.
        assertEquals(Integer.valueOf(20101), a.code);
        assertEquals("账号或密码错误", a.desc);
    }

    @Test
    public void cachedAnswerComesFirstAndTheNetworksReplacesIt() {
        List<String> seen = new ArrayList<>();
        CacheService.getInstance().putCache(app, "test/categories", "[{\"id\":0,\"name\":\"cached\"}]");
        NetworkManager.startQuery(new GetRequest("/stats/category", null), cached("test/categories", 0, false, seen));
        waitFor(() -> seen.size() == 2);
        // The seeded cache answer is delivered first with `fromCache` true, then the network
        // answer.
        assertEquals("true [{\"id\":0,\"name\":\"cached\"}]", seen.get(0));
        assertTrue(seen.get(1).startsWith("false [{"));
        // The network answer is written back to the cache; `substring(6)` strips the "false "
        // prefix.
        assertEquals(seen.get(1).substring(6), CacheService.getInstance().getCache(app, "test/categories"));

        // with enableCache off (later pages) the cache is neither shown nor written
        seen.clear();
        CacheService.getInstance().putCache(app, "test/categories", "[]");
        CacheJsonResponseHandler later = cached("test/categories", 0, false, seen);
        // With caching off, the handler gets only the network answer, and the seeded "[]" stays
        // untouched.
        later.enableCache = false;
        NetworkManager.startQuery(new GetRequest("/stats/category", null), later);
        waitFor(() -> seen.size() == 1);
        assertTrue(seen.get(0).startsWith("false [{"));
        assertEquals("[]", CacheService.getInstance().getCache(app, "test/categories"));
    }

    @Test
    public void cachedAnswerWithinItsLifetimeEndsTheRequest() throws Exception {
        // a server that counts the requests it gets, to see that an ended one is never sent
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each response carries the running request count, so `seen` shows which request
            // answered.
            byte[] body = ("{\"hit\":" + hits.incrementAndGet() + "}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ConfigUtil.setConfig("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort(), false);
        try {
            List<String> seen = new ArrayList<>();
            for (int run = 1; run <= 4; run++) {
                // runs 1-2: one day's lifetime; runs 3-4: 1 ms, so run 4 finds its answer expired
                CacheJsonResponseHandler h = cached(run <= 2 ? "test/day" : "test/ms", run <= 2 ? 86400000L : 1L, true, seen);
                NetworkManager.startQuery(new GetRequest("/users/2", null), h);
                final int n = run;
                waitFor(() -> seen.size() == n);
                // The 5 ms pause lets the 1 ms lifetime lapse before run 4.
                Thread.sleep(5);
            }
            assertEquals("[false {\"hit\":1}, true {\"hit\":1}, false {\"hit\":2}, false {\"hit\":3}]", seen.toString());
            // Three hits, because run 2 never reached the server.
            assertEquals(3, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void uploadedFileIsStoredAndDownloadsTheSame() throws Exception {
        loginAs("13800000005");
        byte[] data = new byte[10000];
        // A fixed seed gives the same 10000 random bytes each run, so the round trip can be
        // compared byte by byte.
        new Random(1).nextBytes(data);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), data);
        Answer up = new Answer();
        NetworkManager.uploadFile("Photo", null, null, photo.getPath(), up);
        up.await();
        assertNull(up.code);
        // Upload progress reaches the full file length.
        assertEquals(data.length, up.progress);

        File saved = new File(app.getCacheDir(), "down/photo.jpg");
        Answer down = new Answer();
        // The download uses the fetch URL the upload answer returned.
        NetworkManager.downloadFile(up.json.getAsJsonObject().get("fetchUrl").getAsString(), saved.getPath(), down);
        assertEquals(saved.getPath(), down.await().json.getAsJsonObject().get("savePath").getAsString());
        assertEquals(data.length, down.progress);
        // The downloaded file matches the uploaded bytes exactly.
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }
}
