/*
 * Exercises the NetworkTools singleton against a MockWebServer and the Robolectric connectivity
 * shadow. Each HTTP test queues canned replies and calls retrieveData methods. It then reads the
 * recorded requests back with takeRequest, so the enqueue order, the call order and the
 * assertRequest order must match. Replies are checked as a JSON wrapper holding
 * request_status_code and the raw server_response.
 */
package me.isdigital.tools.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {
    private final NetworkTools tools = NetworkTools.INSTANCE;
    @Rule
    public final MockWebServer server = new MockWebServer();

    private String url(String path) {
        return server.url("/").toString() + path;
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first assertion relies on the default connectivity shadow reporting a connected
        // active network.
        assertTrue(NetworkTools.isOnline(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkTools.isOnline(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkTools.isOnline(context));
    }

    @Test
    public void getSendsHeadersAndWrapsTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer t");

        String reply = tools.retrieveDataGet(url("items/two words"), headers);

        assertEquals("{\"request_status_code\": 0,\"server_response\": {\"a\":1}}", reply);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // The space in the requested path reaches the server as %20, so the URL is escaped before
        // it is sent.
        assertEquals("/items/two%20words", request.getPath());
        assertEquals("Bearer t", request.getHeader("Authorization"));
    }

    @Test
    public void replyCodesMapToStatuses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"e\":1}"));
        server.enqueue(new MockResponse().setResponseCode(204));

        // A 404 still yields a wrapped reply, with status 2 and the body passed through. A
        // bodiless 204 gives status 0 with an empty JSON string as server_response.
        assertEquals("{\"request_status_code\": 2,\"server_response\": {\"e\":1}}", tools.retrieveDataGet(url("a"), null));
        assertEquals("{\"request_status_code\": 0,\"server_response\": \"\"}", tools.retrieveDataGet(url("a"), null));
        assertTrue("a 503 must throw and release its connection",
                WSRestfulTest.serverErrorIsReleased(url -> tools.retrieveDataGet(url, null)));
    }

    @Test
    public void jsonBodiesAreFoldedToAsciiOrDefaulted() throws Exception {
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
        HashMap<String, String> headers = new HashMap<>();

        tools.retrieveDataPost(url("p"), "{\"n\":\"café\"}", null);
        // Overloads without a JSON argument send "{}" for POST and PUT but an empty body for
        // DELETE, as the assertions below expect.
        tools.retrieveDataPost(url("p"), headers);
        tools.retrieveDataPut(url("p"), headers);
        tools.retrieveDataDelete(url("p"), headers);
        tools.retrieveDataDelete(url("p"), "{\"n\":\"Straße\"}", null);

        // Accents are stripped to plain ASCII letters, and a letter with no ASCII base, such as ß,
        // is dropped.
        assertRequest("POST", "{\"n\":\"cafe\"}");
        assertRequest("POST", "{}");
        assertRequest("PUT", "{}");
        assertRequest("DELETE", "");
        assertRequest("DELETE", "{\"n\":\"Strae\"}");
    }

    @Test
    public void requestBodiesAreSentAsGivenAndNullSendsNothing() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "é");

        // A null RequestBody returns null without contacting the server, which the zero request
        // count below confirms.
        assertNull(tools.retrieveDataPost(url("p"), (RequestBody) null, null));
        assertNull(tools.retrieveDataPut(url("p"), (RequestBody) null, null));
        assertNull(tools.retrieveDataDelete(url("p"), (RequestBody) null, null));
        assertEquals(0, server.getRequestCount());

        tools.retrieveDataPut(url("p"), body, null);
        // A caller-built RequestBody is sent byte for byte, with no ASCII folding.
        assertRequest("PUT", "é");
    }

    private void assertRequest(String method, String body) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(body, request.getBody().readUtf8());
    }
}
