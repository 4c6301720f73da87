/*
 * Runs RestApiClient against a local HttpServer whose contexts each play one kind of server: an
 * echo that records the request, a service that fails twice before succeeding, a catch-all that
 * records the path, a digest challenge, and replies that are plain text, empty, or an error with
 * details in a header. Handlers write what they saw into the volatile fields, which the test
 * thread reads after the call returns.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.CallParams;
import it.aldea.verticalman.Devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestApiClientTest {
    private HttpServer server;
    /**
     * Counts requests to the flaky context; it is reset by hand between the two runs in the retry
     * test.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private volatile String method;
    private volatile String contentType;
    private volatile String body;
    private volatile String path;
    private volatile String authorization;

    @Before
    public void start() throws Exception {
        Devices.prepare(RuntimeEnvironment.getApplication());
        AppLicenseManager.startInternal(RuntimeEnvironment.getApplication(), "VerticalMan", 2, false);
        // Port 0 makes the system pick a free port, which client() reads back; the server listens
        // on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", ex -> {
            method = ex.getRequestMethod();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = new String(ex.getRequestBody().readAllBytes());
            reply(ex, 200, "{\"responseCode\":0,\"greeting\":\"hi\"}");
        });
        server.createContext("/api/flaky", ex -> {
            if (calls.incrementAndGet() < 3)
                reply(ex, 500, "busy");
            else
                reply(ex, 200, "{\"done\":true}");
        });
        // HttpServer sends a request to the context with the longest matching path prefix, so this
        // one gets every /api/ path that no other context names.
        server.createContext("/api/", ex -> {
            path = ex.getRequestURI().getPath();
            reply(ex, 200, "{\"responseCode\":0}");
        });
        server.createContext("/api/digest", ex -> {
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            method = ex.getRequestMethod();
            body = new String(ex.getRequestBody().readAllBytes());
            // A request carrying a Digest Authorization header succeeds; any other gets a 401 with
            // the challenge. A client that answers the challenge therefore calls twice, and the
            // fields keep what the second call sent.
            if (authorization.startsWith("Digest ")) {
                reply(ex, 200, "{\"responseCode\":0}");
                return;
            }
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"site\", qop=\"auth,auth-int\", nonce=\"bm9uY2U=\", algorithm=MD5");
            reply(ex, 401, "");
        });
        server.createContext("/api/text", ex -> reply(ex, 200, "plain text"));
        server.createContext("/api/empty", ex -> reply(ex, 200, ""));
        server.createContext("/api/refused", ex -> {
            ex.getResponseHeaders().add("ErrorDetails", "{\"description\":\"wrong password\"}");
            reply(ex, 500, "");
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes();
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0)
            ex.getResponseBody().write(data);
        ex.close();
    }

    private RestApiClient client() {
        return new RestApiClient("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        // The space checks URL-encoding: it must arrive as '+', giving deviceId=DA-1+2.
        params.put("deviceId", "DA-1 2");
        return params;
    }

    @Test
    public void aFormPostGetsTheJsonReply() throws Exception {
        JSONObject reply = client().callService("echo", params());
        assertEquals(0, reply.getInt("responseCode"));
        // The echo never sends a description, so the "Ok" is added by the client for code 0.
        assertEquals("Ok", reply.getString("responseDescription"));
        assertEquals("hi", reply.getString("greeting"));
        assertEquals("POST", method);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("deviceId=DA-1+2", body);
    }

    @Test
    public void aFailingCallIsRetriedUpToTheCallsOwnLimit() throws Exception {
        // The first CallParams argument acts as the attempt limit. With 3, the third attempt gets
        // the 200. With 2, both attempts get a 500, and the client reports 998 with the status in
        // its description.
        JSONObject reply = client().callServiceWithOptions("flaky", params(), new CallParams(3, 2000, 2000));
        assertEquals(3, calls.get());
        assertEquals(0, reply.getInt("responseCode"));

        calls.set(0);
        reply = client().callServiceWithOptions("flaky", params(), new CallParams(2, 2000, 2000));
        assertEquals(2, calls.get());
        assertEquals(998, reply.getInt("responseCode"));
        assertTrue(reply.getString("responseDescription").contains("Service error :500"));
    }

    @Test
    public void aClientKeepsItsAddressAfterABackupCallAndAnswersADigestChallengeWithItsPost() throws Exception {
        RestApiClient client = client();
        client.getBackupConfig("1001", "VerticalMan.json");
        client.getBackupConfig("1001", "VerticalMan.json");
        // Two calls in a row hit the same path, so the backup call leaves the client's base
        // address as it was. The doubled slash is the base URL's trailing '/' plus one the client
        // adds.
        assertEquals("/api//getBackupConfig", path);

        app.data.UserSession user = new app.data.UserSession();
        user.setUsername("guard");
        user.setPassword("pw");
        client.setCredentials(user);
        assertEquals(0, client.callService("digest", params()).getInt("responseCode"));
        assertEquals("POST deviceId=DA-1+2", method + " " + body);
        // The nonce from the challenge comes back in the header, showing the retried POST answers
        // that challenge.
        assertTrue(authorization, authorization.contains("nonce=\"bm9uY2U=\""));
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        // Failure codes as asserted below: 996 for a body that is not JSON, with the text kept in
        // responseRaw; 997 for an error whose ErrorDetails header gives the description; 999 for
        // an empty body; 998 when the connection itself fails.
        JSONObject text = client().callService("text", params());
        assertEquals(996, text.getInt("responseCode"));
        assertEquals("plain text", text.getString("responseRaw"));

        JSONObject refused = client().callService("refused", params());
        assertEquals(997, refused.getInt("responseCode"));
        assertTrue(refused.getString("responseDescription").contains("wrong password"));

        assertEquals(999, client().callService("empty", params()).getInt("responseCode"));

        // Nothing is expected to listen on port 1, and a single attempt with short limits keeps
        // the call quick.
        JSONObject nobody = new RestApiClient("http://127.0.0.1:1/").callServiceWithOptions(
                "x", params(), new CallParams(1, 500, 500));
        assertEquals(998, nobody.getInt("responseCode"));
    }
}
