/*
 * Runs a subclass's network work on a loader thread and reports the outcome as a Bundle whose
 * KEY_STATUS entry holds an OperationStatus code. loadInBackground checks connectivity first, then
 * passes an empty Bundle to internalLoadInBackground. If that call throws, loadInBackground
 * records a status chosen by the exception type instead. isTokenValid reads the JSON string
 * returned by WSRestful's request methods and fills the same Bundle with a token-expired or fail
 * status plus a message.
 */
package me.isdigital.tools.network.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import me.isdigital.tools.network.NetworkTools;
import me.isdigital.tools.network.NetworkTools.OperationStatus;
import me.isdigital.tools.network.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base loader that handles the base calls to the server
 */

public abstract class BaseLoader extends AsyncTaskLoader<Bundle> {
    protected static final String STATUS_MESSAGE = "statusMessage";

    protected BaseLoader(Context context) {
        super(context);
    }

    /**
     * Subclasses fill and return output. In loadInBackground, a thrown GeneralSecurityException
     * becomes SERVER_ERROR and an IllegalArgumentException becomes TOKEN_EXPIRED.
     */
    public abstract Bundle internalLoadInBackground(Bundle output) throws IOException, JSONException, GeneralSecurityException, IllegalArgumentException;

    @Override
    public Bundle loadInBackground() {
        Bundle output = new Bundle();

        // When the device is offline the subclass is never called, and the Bundle carries only
        // SPECIAL_STATUS.
        if (NetworkTools.isOnline(getContext())) {
            try {
                return internalLoadInBackground(output);
            } catch (IOException | JSONException ex) {
                // Connection failures, statuses other than 2xx and 4xx, and unparsable replies all
                // end as NETWORK_ERROR.
                output.putInt(OperationStatus.KEY_STATUS, OperationStatus.NETWORK_ERROR);
                ex.printStackTrace();
            } catch (GeneralSecurityException ex) {
                output.putInt(OperationStatus.KEY_STATUS, OperationStatus.SERVER_ERROR);
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                output.putInt(OperationStatus.KEY_STATUS, OperationStatus.TOKEN_EXPIRED);
                ex.printStackTrace();
            }
        } else {
            // Device is offline
            output.putInt(OperationStatus.KEY_STATUS, OperationStatus.SPECIAL_STATUS);
        }

        return output;
    }

    /**
     * Any status in result other than SUCCESS, for example a 4xx reply reported as FAIL, is
     * recorded as TOKEN_EXPIRED without a message.
     */
    Bundle isTokenValid(String result, Bundle output) throws JSONException {
        JSONObject responseJson = new JSONObject(result);
        boolean successRequest = responseJson.getInt(NetworkTools.REQUEST_STATUS_CODE) == OperationStatus.SUCCESS;
        JSONObject serverResponse = responseJson.optJSONObject(NetworkTools.REQUEST_SERVER_RESPONSE);
        if (successRequest) {
            // If the server response is missing or is not a JSON object, such as the empty string
            // written for an empty body, statusCode defaults to 1. Only an explicit 4 signals an
            // expired token, so {"statusCode":4} gives TOKEN_EXPIRED.
            int statusCode = (serverResponse == null) ? 1 : serverResponse.optInt("statusCode", 1);
            boolean tokenExpired = (statusCode == 4);
            if (tokenExpired) {
                String errorMessage = serverResponse.optString(STATUS_MESSAGE);
                output.putString(NetworkTools.KEY_ERROR_MESSAGE, errorMessage);
                output.putInt(OperationStatus.KEY_STATUS, OperationStatus.TOKEN_EXPIRED);
                return output;
            } else {
                String errorMessage = (serverResponse == null) ? getContext().getString(R.string.error_server_try_later) : serverResponse.optString(STATUS_MESSAGE);
                output.putString(NetworkTools.KEY_ERROR_MESSAGE, errorMessage);
            }
        } else {
            output.putInt(OperationStatus.KEY_STATUS, OperationStatus.TOKEN_EXPIRED);
            return output;
        }

        // Every successful reply whose statusCode is not 4 ends here with FAIL and an
        // error_message.
        output.putInt(OperationStatus.KEY_STATUS, OperationStatus.FAIL);
        return output;
    }
}
