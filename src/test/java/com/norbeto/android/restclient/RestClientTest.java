/*
 * Exercises RestClient against a local HTTP server started for each test. Its one handler records
 * each request's path, query and three headers in seen, sets a cookie on /cookie, delays /slow by
 * two seconds, and replies "reply N", where N is the count seen so far. Each test installs a
 * config with setConfig, runs requests through call, and checks what the server saw and what came
 * back.
 */
package com.norbeto.android.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import live.vcan.android.AppTest;
import live.vcan.android.Host;

import okhttp3.JavaNetCookieJar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestClientTest extends AppTest {

    private HttpServer http;
    private String base;
    /** What the server received: "path?query Accept=[..] Cookie=[..] X-A=[..]", one per request. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void startHttp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port it got.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a second request be served while an earlier /slow is still
        // sleeping, as the timeout test needs.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            seen.add(path + "?" + query + " Accept=" + ex.getRequestHeaders().get("Accept")
                    + " Cookie=" + ex.getRequestHeaders().get("Cookie") + " X-A=" + ex.getRequestHeaders().get("X-A"));
            if (path.equals("/cookie")) {
                // The query becomes the cookie value with Path=/, so /cookie?temp makes s=temp
                // come back on /next.
                ex.getResponseHeaders().add("Set-Cookie", "s=" + query + "; Path=/");
            }
            if (path.equals("/slow")) {
                try {
                    // Two seconds outlasts a one-second timeout but not a five-second one.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupted sleep leaves without sending any reply.
                    return;
                }
            }
            // The request is added to seen before this line, so replies count from 1: the first
            // request of a test gets "reply 1".
            byte[] body = ("reply " + seen.size()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void restore() {
        http.stop(0);
        // Runs after each test because setConfig changes static state that outlives the test.
        app.initializeRestClient();
    }

    @Test
    public void headersInterceptorsAndFileLoggerTakeEffect() throws Exception {
        File logs = new File(app.getFilesDir(), "logs");
        List<Response> intercepted = new ArrayList<>();
        // The response interceptor records every response but consumes only the one whose body is
        // "reply 2". The first call's "reply 1" therefore still reaches its callback, and the
        // second call's reply does not.
        RestClient.setConfig(new RestClientConfig.Builder()
                .addHeader(new Header("Accept", "text/plain"))
                .setDefaultJSONConfig()
                .addHeader(new Header("X-A", "1"))
                .setRequestInterceptor((client, request) -> new Request(request.getUrl() + "?intercepted", request.getMethod()))
                .setResponseInterceptor((client, response) -> intercepted.add(response) && response.getResponseBody().equals("reply 2"))
                .enableFileLogger(logs)
                .build());

        Response response = call(new Request(base + "/a", Request.Method.GET));
        assertEquals("reply 1", response.getResponseBody());
        // Both Accept values arrive in the order they were added, because buildRequest adds each
        // header rather than replacing it. The path carries the query the request interceptor
        // appended.
        assertEquals("/a?intercepted Accept=[text/plain, application/json] Cookie=null X-A=[1]", seen.get(0));
        assertEquals(Arrays.asList(response), intercepted);

        // This second request gets "reply 2", so the interceptor consumes it. The test waits on
        // intercepted instead of on this callback, which must never run.
        new RestClient(app, new Request(base + "/b", Request.Method.GET), new ResponseCallback() {
            @Override
            public void onResponseReceive(Response skipped) {
                fail("the response interceptor consumed this response");
            }
        }).execute();
        assertTrue(Host.waitFor(() -> intercepted.size() == 2, 5));

        // logCall writes the info line to the file whether or not debugPrintInfo is on. It uses
        // the built request, so the logged URL includes the interceptor's query.
        String log = new String(Files.readAllBytes(new File(logs, "restclient.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("GET " + base + "/a?intercepted -> 200\n"));
    }

    @Test
    public void cookiesComeBackOnlyFromAnEnabledJar() {
        // Each pair below is /cookie, then /next. The /next requests sit at seen indexes 1, 3 and
        // 5 and should carry the cookie only while a jar is set.
        RestClient.setConfig(new RestClientConfig.Builder().enableCookieJar(new JavaNetCookieJar(new CookieManager())).build());
        call(new Request(base + "/cookie?given", Request.Method.GET));
        call(new Request(base + "/next", Request.Method.GET));
        assertTrue(seen.get(1), seen.get(1).contains("Cookie=[s=given]"));

        // setConfig drops the shared client, so the next call builds a new one with the temporary
        // jar.
        RestClient.setConfig(new RestClientConfig.Builder().enableTempCookieJar().build());
        call(new Request(base + "/cookie?temp", Request.Method.GET));
        call(new Request(base + "/next", Request.Method.GET));
        assertTrue(seen.get(3), seen.get(3).contains("Cookie=[s=temp]"));

        // With neither jar set, OkHttp keeps no cookies, so s=none never comes back.
        RestClient.setConfig(new RestClientConfig.Builder().build());
        call(new Request(base + "/cookie?none", Request.Method.GET));
        call(new Request(base + "/next", Request.Method.GET));
        assertTrue(seen.get(5), seen.get(5).contains("Cookie=null"));
    }

    @Test
    public void timeoutsAndPreCheckFailWithCodeMinus4() {
        // A one-second limit fails the two-second /slow through onFailure with code -4. The
        // request's own five seconds then applies on a derived client, so the same path succeeds.
        RestClient.setConfig(new RestClientConfig.Builder().setAllTimeouts(1).build());
        assertEquals(-4, call(new Request(base + "/slow", Request.Method.GET)).getException().getCode());
        Request patient = new Request(base + "/slow", Request.Method.GET);
        patient.setAllTimeouts(5);
        assertEquals(200, call(patient).getStatusCode());

        RestClient.setConfig(new RestClientConfig.Builder().setPreCheckConnection(true).build());
        // With no active network, isConnected is false, so the pre-check answers -4 without
        // sending anything.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(-4, call(new Request(base + "/a", Request.Method.GET)).getException().getCode());
        // Only the two /slow requests reached the server; the pre-checked /a never did.
        assertEquals(2, seen.size());
    }

    @Test
    public void responseCachingServesARepeatedGetWithoutTheServer() {
        // buildClient divides the cache timeout by 1000, so the interceptor's Cache-Control
        // max-age is in seconds. The repeated GET is then served from the cache while it is fresh.
        RestClient.setConfig(new RestClientConfig.Builder().enableResponseCaching(60_000).build());
        assertEquals("reply 1", call(new Request(base + "/a", Request.Method.GET)).getResponseBody());
        assertEquals("reply 1", call(new Request(base + "/a", Request.Method.GET)).getResponseBody());
        assertEquals(1, seen.size());
    }

    /** Runs a request as the app does; the response its callback got on the main thread, or null. */
    private Response call(Request request) {
        // A one-element array lets the anonymous callback store the response it gets.
        Response[] got = new Response[1];
        new RestClient(app, request, new ResponseCallback() {
            @Override
            public void onResponseReceive(Response response) {
                // Fails if the callback runs anywhere but the main thread, where deliver posts it.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                got[0] = response;
            }
        }).execute();
        // The result of waitFor is ignored: if nothing arrives within five seconds, got[0] stays
        // null and the caller's use of it fails.
        Host.waitFor(() -> got[0] != null, 5);
        return got[0];
    }
}
