/*
 * Runs the same request checks as the NetworkTools tests, but through the methods WSRestful
 * exposes to a subclass, including overloads without headers. The serverErrorIsReleased helper
 * runs a one-connection socket server on a worker thread and answers a single request with a 503.
 * It reports whether the call under test both threw and then closed its socket. NetworkToolsTest
 * reuses it through the Get interface.
 */
package me.isdigital.tools.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

/** Calls WSRestful as an app's web service class does: from a subclass. */
public class WSRestfulTest extends WSRestful {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private String url(String path) {
        return server.url("/").toString() + path;
    }

    @Test
    public void getSendsHeadersAndWrapsTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("[1,2]"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t");

        String reply = retrieveDataGet(url("items/two words"), headers);

        // A JSON array body is embedded unchanged as server_response, so the wrapper does not need
        // the reply to be an object.
        assertEquals("{\"request_status_code\": 0,\"server_response\": [1,2]}", reply);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/items/two%20words", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
    }

    @Test
    public void replyCodesMapToStatuses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"e\":1}"));
        server.enqueue(new MockResponse().setResponseCode(404));

        assertEquals("{\"request_status_code\": 2,\"server_response\": {\"e\":1}}", retrieveDataGet(url("a")));
        // A 404 with no body still maps to status 2, with an empty JSON string as server_response.
        assertEquals("{\"request_status_code\": 2,\"server_response\": \"\"}", retrieveDataGet(url("a")));
        // The method reference compiles because the one-argument GET matches Get.call(String) and
        // throws nothing beyond what IOException covers.
        assertTrue("a 503 must throw and release its connection", serverErrorIsReleased(WSRestful::retrieveDataGet));
    }

    interface Get {
        void call(String url) throws IOException;
    }

    /**
     * Serves one 503 with a body and "Connection: close" to the call; true when the call threw
     * IOException and then closed the connection, which it does only once the reply is closed.
     */
    static boolean serverErrorIsReleased(Get get) throws Exception {
        // The accepting side runs on another thread because the call under test blocks until it
        // gets a reply.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 picks a free port and the loopback bind keeps the listener local. The backlog of
        // one suits the single expected connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Boolean> closed = executor.submit(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reads request lines up to the blank line that ends the headers, so the reply
                    // is written only after the whole request head has arrived.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Content-Length 7 matches the seven bytes of the body, and Connection: close
                    // tells the client not to reuse the socket.
                    socket.getOutputStream().write(("HTTP/1.1 503 Unavailable\r\nConnection: close\r\n"
                            + "Content-Length: 7\r\n\r\n{\"e\":1}").getBytes(StandardCharsets.UTF_8));
                    // After replying, the server waits up to five seconds. A read of -1 means the
                    // client closed its side; a timeout means the connection stayed open and the
                    // check fails.
                    socket.setSoTimeout(5000);
                    try {
                        return in.read() == -1;
                    } catch (SocketTimeoutException stillOpen) {
                        return false;
                    }
                }
            });
            try {
                get.call("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + listener.getLocalPort() + "/a");
                return false;
            } catch (IOException expected) {
                return closed.get();
            }
        } finally {
            // The try-with-resources has already closed the listener here; shutdownNow then stops
            // the worker thread so no test leaves it running.
            executor.shutdownNow();
        }
    }

    @Test
    public void jsonBodiesAreFoldedToAsciiOrDefaulted() throws Exception {
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }

        retrieveDataPost(url("p"), "{\"n\":\"José\"}");
        retrieveDataPost(url("p"));
        retrieveDataPut(url("p"), new HashMap<String, String>());
        retrieveDataPut(url("p"), "{\"n\":\"ñ€\"}");
        retrieveDataDelete(url("p"));

        assertRequest("POST", "{\"n\":\"Jose\"}");
        assertRequest("POST", "{}");
        assertRequest("PUT", "{}");
        // ñ folds to n, and the euro sign, having no ASCII form, is dropped.
        assertRequest("PUT", "{\"n\":\"n\"}");
        assertRequest("DELETE", "");
    }

    @Test
    public void requestBodiesAreSentAsGivenAndNullSendsNothing() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "é");

        assertNull(retrieveDataPost(url("p"), (RequestBody) null));
        assertNull(retrieveDataPut(url("p"), (RequestBody) null));
        assertNull(retrieveDataDelete(url("p"), (RequestBody) null));
        assertEquals(0, server.getRequestCount());

        retrieveDataDelete(url("p"), body);
        assertRequest("DELETE", "é");
    }

    private void assertRequest(String method, String body) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(body, request.getBody().readUtf8());
    }
}
