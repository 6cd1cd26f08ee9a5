/*
 * Checks how BaseLoader turns connectivity, exceptions thrown by a subclass and wrapped server
 * replies into an operation_status stored in a Bundle. ItemsLoader plays a caller's loader. It
 * records whether its work ran and throws whatever failure a test sets, so each status can be
 * produced on its own.
 */
package me.isdigital.tools.network.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseLoaderTest {

    /** A caller's loader: returns its bundle, or throws what it is given. */
    static class ItemsLoader extends BaseLoader {
        /**
         * A single instance lets the online test check by identity that loadInBackground hands
         * back exactly this bundle.
         */
        final Bundle result = new Bundle();
        Exception failure;
        boolean called;

        ItemsLoader() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Bundle internalLoadInBackground(Bundle output) throws IOException, JSONException, GeneralSecurityException {
            called = true;
            // failure is declared as Exception, so it is cast to each type
            // internalLoadInBackground may throw. A failure of any other type falls through to
            // returning result.
            if (failure instanceof IOException) throw (IOException) failure;
            if (failure instanceof GeneralSecurityException) throw (GeneralSecurityException) failure;
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            return result;
        }
    }

    private static int status(Bundle bundle) {
        // -1 marks a bundle with no status at all.
        return bundle.getInt("operation_status", -1);
    }

    @Test
    public void loadInBackgroundReturnsTheSubclassBundleWhenOnline() {
        ItemsLoader loader = new ItemsLoader();
        assertSame(loader.result, loader.loadInBackground());
    }

    @Test
    public void offlineGivesStatus4WithoutCallingTheSubclass() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the loader treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ItemsLoader loader = new ItemsLoader();

        assertEquals(4, status(loader.loadInBackground()));
        assertFalse(loader.called);
    }

    @Test
    public void failuresMapToStatuses() {
        ItemsLoader loader = new ItemsLoader();
        loader.failure = new IOException("down");
        // IOException maps to 5, GeneralSecurityException to 6 and an unchecked exception to 3.
        // The same loader is reused across the three calls.
        assertEquals(5, status(loader.loadInBackground()));
        loader.failure = new GeneralSecurityException("bad certificate");
        assertEquals(6, status(loader.loadInBackground()));
        loader.failure = new IllegalArgumentException("bad url");
        assertEquals(3, status(loader.loadInBackground()));
    }

    @Test
    public void isTokenValidReadsTheWrappedReply() throws JSONException {
        ItemsLoader loader = new ItemsLoader();

        // A server statusCode of 4 gives status 3 and copies statusMessage into error_message.
        Bundle expired = loader.isTokenValid("{\"request_status_code\": 0,\"server_response\": {\"statusCode\": 4,\"statusMessage\": \"expired\"}}", new Bundle());
        assertEquals(3, status(expired));
        assertEquals("expired", expired.getString("error_message"));

        Bundle other = loader.isTokenValid("{\"request_status_code\": 0,\"server_response\": {\"statusCode\": 1,\"statusMessage\": \"no stock\"}}", new Bundle());
        assertEquals(2, status(other));
        assertEquals("no stock", other.getString("error_message"));

        // When server_response is not an object, status 2 comes with a fixed fallback message.
        Bundle noObject = loader.isTokenValid("{\"request_status_code\": 0,\"server_response\": \"\"}", new Bundle());
        assertEquals(2, status(noObject));
        assertEquals("Server error, please try again later.", noObject.getString("error_message"));

        // A request_status_code of 2 gives status 3 even though server_response is an object.
        assertEquals(3, status(loader.isTokenValid("{\"request_status_code\": 2,\"server_response\": {}}", new Bundle())));
    }
}
