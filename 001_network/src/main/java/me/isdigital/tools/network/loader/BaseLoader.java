package me.isdigital.tools.network.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;
import me.isdigital.tools.network.NetworkTools;
import me.isdigital.tools.network.R;

import org.json.JSONException;

/**
 * Base loader that handles the base calls to the server
 */

public abstract class BaseLoader extends AsyncTaskLoader<Bundle> {
    protected static final String STATUS_MESSAGE = "statusMessage";

    protected BaseLoader(Context context) {
        super(context);
    }

    /**
     * Subclasses fill and return their own bundle; whatever they throw is turned into an
     * operation_status by loadInBackground.
     */
    public abstract Bundle internalLoadInBackground(Bundle output) throws IOException, JSONException, GeneralSecurityException, IllegalArgumentException;

    @Override
    public Bundle loadInBackground() {
        Bundle output = new Bundle();

        // An offline device gets status 4 without the subclass being called.
        if (NetworkTools.isOnline(getContext())) {
            try {
                return internalLoadInBackground(output);
            } catch (IOException | JSONException ex) {
                // Connection failures, statuses other than 2xx and 4xx, and unparsable replies all
                // end as 5.
                output.putInt("operation_status", 5);
                ex.printStackTrace();
            } catch (GeneralSecurityException ex) {
                output.putInt("operation_status", 6);
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                output.putInt("operation_status", 3);
                ex.printStackTrace();
            }
        } else {
            // Device is offline
            output.putInt("operation_status", 4);
        }

        return output;
    }

    /**
     * Reads the wrapper built by WSRestful. A failed request (request_status_code 2) gives status
     * 3; a missing server_response or statusCode counts as 1.
     */
    Bundle isTokenValid(String result, Bundle output) throws JSONException {
        JSONObject responseJson = new JSONObject(result);
        boolean successRequest = responseJson.getInt("request_status_code") == 0;
        JSONObject serverResponse = responseJson.optJSONObject("server_response");
        if (successRequest) {
            int statusCode = (serverResponse == null) ? 1 : serverResponse.optInt("statusCode", 1);
            boolean tokenExpired = (statusCode == 4);
            if (tokenExpired) {
                // serverResponse is non-null here, since statusCode 4 can only come from it.
                String errorMessage = serverResponse.optString(STATUS_MESSAGE);
                output.putString("error_message", errorMessage);
                output.putInt("operation_status", 3);
                return output;
            } else {
                // A missing server_response falls back to the localized generic server error.
                String errorMessage = (serverResponse == null) ? getContext().getString(R.string.error_server_try_later) : serverResponse.optString(STATUS_MESSAGE);
                output.putString("error_message", errorMessage);
            }
        } else {
            output.putInt("operation_status", 3);
            return output;
        }

        // Every successful reply whose statusCode is not 4 ends here with status 2 and an
        // error_message.
        output.putInt("operation_status", 2);
        return output;
    }
}
