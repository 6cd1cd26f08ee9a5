package me.isdigital.tools.network;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.isdigital.tools.network.NetworkTools.OperationStatus;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Auxiliary class that implements the http request calls to the server
 */

public abstract class WSRestful {
    /**
     * Seconds, passed with TimeUnit.SECONDS to connectTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 15; // 15sec
    /**
     * Seconds for readTimeout, the longest wait between reads once connected, not a limit on the
     * whole call.
     */
    private static final int SOCKET_TIMEOUT = 15; // 15sec
    /**
     * Content type for every body built from a json string here; the charset says UTF-8, but the
     * text has already been reduced to ASCII.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A new client is built for every request, so the 15-second connect and read timeouts are the
     * only settings in effect and nothing is shared between calls.
     */
    private static OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.readTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS);
        return clientBuilder.build();
    }

    /**
     * Makes an http GET request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http GET request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataGet(String endpoint) throws IOException {
        // Null headers are accepted; appendHeaders adds nothing for them.
        return retrieveDataGet(endpoint, null);
    }

    /**
     * Makes an http GET request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http GET request to the server
     * @param headers Parameters that will be sent as headers along the GET request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataGet(String endpoint, HashMap<String, String> headers) throws IOException {
        // Build GET request
        endpoint = endpoint.replace(" ", "%20");
        // Only spaces are escaped, so "a b" becomes "a%20b". The builder rejects a string that is
        // not an http or https URL with IllegalArgumentException.
        Request.Builder requestBuilder = new Request.Builder().url(endpoint).get();
        appendHeaders(headers, requestBuilder);

        // Run GET request
        OkHttpClient client = getOkHttpClient();
        Request request = requestBuilder.build();
        // execute() blocks the calling thread until the response headers arrive or a timeout ends
        // the call with an IOException.
        Response response = client.newCall(request).execute();

        // Statuses other than 2xx and 4xx surface from here as IOException, not as a returned
        // string.
        return buildResponseString(response);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http POST request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint) throws IOException {
        // The empty json makes the full overload send "{}" as the body.
        return retrieveDataPost(endpoint, "", null);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the POST request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the POST request
     * @return Result of the http POST request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint, String json) throws IOException {
        return retrieveDataPost(endpoint, json, null);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http POST request to the server
     * @param headers Parameters that will be sent as headers along the POST request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint, HashMap<String, String> headers) throws IOException {
        return retrieveDataPost(endpoint, "", headers);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the POST request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the POST request
     * @return Result of the http POST request to the server
     * @param headers Parameters that will be sent as headers along the POST request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint, String json, HashMap<String, String> headers) throws IOException {
        // Build POST request
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder().url(endpoint);

        // A null or empty json still produces a POST with the body "{}", so this method never
        // sends an empty body.
        if (json != null && !json.isEmpty()) {
            // Normalize to convert non-standard characters to a common ASCII representation
            json = Normalizer.normalize(json, Normalizer.Form.NFD);
            // NFD splits accented letters into a base letter plus a combining mark, and the filter
            // then drops every non-ASCII character, so "José" becomes "Jose". Characters with no
            // ASCII base, such as "ß" or "€", are removed outright, in keys and values alike.
            json = json.replaceAll("[^\\p{ASCII}]", "");

            // Add json parameters
            RequestBody body = RequestBody.create(JSON, json);
            requestBuilder.post(body);
        } else {
            // Add empty json
            RequestBody body = RequestBody.create(JSON, "{}");
            requestBuilder.post(body);
        }
        appendHeaders(headers, requestBuilder);

        // Run POST request
        OkHttpClient client = getOkHttpClient();
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.<br/><br/>
     * The received request body will be sent in the body of the POST request.
     * @param endpoint Endpoint of the web service that will be called
     * @param requestBody Parameters that will be sent along the POST request to the server
     * @return Result of the http POST request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint, RequestBody requestBody) throws IOException {
        return retrieveDataPost(endpoint, requestBody, null);
    }

    /**
     * Makes an http POST request to the received url, and obtains result from the web service.<br/><br/>
     * The received request body will be sent in the body of the POST request.
     * @param endpoint Endpoint of the web service that will be called
     * @param requestBody Parameters that will be sent along the POST request to the server
     * @return Result of the http POST request to the server, or null if the request body is null
     * @param headers Parameters that will be sent as headers along the POST request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPost(String endpoint, RequestBody requestBody, HashMap<String, String> headers) throws IOException {
        // A null body returns null without any network call. The string overloads never return
        // null, since buildResponseString either returns text or throws.
        if (null == requestBody) {
            return null;
        }

        // Build POST request
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(endpoint);
        // The body is sent as given, with no ASCII filtering and no "{}" fallback.
        requestBuilder.post(requestBody);
        appendHeaders(headers, requestBuilder);
        Request request = requestBuilder.build();

        // Run POST request
        OkHttpClient client = getOkHttpClient();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http PUT request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint) throws IOException {
        return retrieveDataPut(endpoint, "", null);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the PUT request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the PUT request
     * @return Result of the http PUT request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint, String json) throws IOException {
        return retrieveDataPut(endpoint, json, null);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http PUT request to the server
     * @param headers Parameters that will be sent as headers along the PUT request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint, HashMap<String, String> headers) throws IOException {
        return retrieveDataPut(endpoint, "", headers);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the PUT request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the PUT request
     * @return Result of the http PUT request to the server
     * @param headers Parameters that will be sent as headers along the PUT request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint, String json, HashMap<String, String> headers) throws IOException {
        // Define PUT url and content body
        OkHttpClient client = getOkHttpClient();
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder().url(endpoint);

        // Same rule as POST: a null or empty json sends "{}".
        if (json != null && !json.isEmpty()) {
            // Normalize to convert non-standard characters to a common ASCII representation
            json = Normalizer.normalize(json, Normalizer.Form.NFD);
            // Same ASCII reduction as POST, for the same reason.
            json = json.replaceAll("[^\\p{ASCII}]", "");

            // Add json parameters
            RequestBody body = RequestBody.create(JSON, json);
            requestBuilder.put(body);
        } else {
            // Add empty json
            RequestBody body = RequestBody.create(JSON, "{}");
            requestBuilder.put(body);
        }
        appendHeaders(headers, requestBuilder);

        // Run PUT request
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.<br/><br/>
     * The received request body will be sent in the body of the PUT request.
     * @param endpoint Endpoint of the web service that will be called
     * @param requestBody Parameters that will be sent along the PUT request to the server
     * @return Result of the http PUT request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint, RequestBody requestBody) throws IOException {
        return retrieveDataPut(endpoint, requestBody, null);
    }

    /**
     * Makes an http PUT request to the received url, and obtains result from the web service.<br/><br/>
     * The received request body will be sent in the body of the PUT request.
     * @param endpoint Endpoint of the web service that will be called
     * @param requestBody Parameters that will be sent along the PUT request to the server
     * @return Result of the http PUT request to the server, or null if the request body is null
     * @param headers Parameters that will be sent as headers along the PUT request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataPut(String endpoint, RequestBody requestBody, HashMap<String, String> headers) throws IOException {
        // A null body returns null and no request is made.
        if (null == requestBody) {
            return null;
        }

        // Define PUT url and content body
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(endpoint);
        requestBuilder.put(requestBody);
        appendHeaders(headers, requestBuilder);
        Request request = requestBuilder.build();

        // Run PUT request
        OkHttpClient client = getOkHttpClient();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http DELETE request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint) throws IOException {
        // The empty json selects the bodiless DELETE branch.
        return retrieveDataDelete(endpoint, "", null);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the DELETE request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the DELETE request
     * @return Result of the http DELETE request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint, String json) throws IOException {
        return retrieveDataDelete(endpoint, json, null);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http DELETE request to the server
     * @param headers Parameters that will be sent as headers along the DELETE request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint, HashMap<String, String> headers) throws IOException {
        return retrieveDataDelete(endpoint, "", headers);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.<br/><br/>
     * The json string received will be sent in the body of the DELETE request.
     * @param endpoint Endpoint of the web service that will be called
     * @param json Json Object (as string) that will be sent to the server along the DELETE request
     * @return Result of the http DELETE request to the server
     * @param headers Parameters that will be sent as headers along the DELETE request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint, String json, HashMap<String, String> headers) throws IOException {
        // Define DELETE url and content body
        OkHttpClient client = getOkHttpClient();
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder().url(endpoint);

        if (json != null && !json.isEmpty()) {
            // Normalize to convert non-standard characters to a common ASCII representation
            json = Normalizer.normalize(json, Normalizer.Form.NFD);
            json = json.replaceAll("[^\\p{ASCII}]", "");

            // Add json parameters
            RequestBody body = RequestBody.create(JSON, json);
            requestBuilder.delete(body);
        } else {
            // With no json, the DELETE is sent with no body at all, unlike the POST and PUT
            // overloads, which fall back to "{}".
            requestBuilder.delete();
        }
        appendHeaders(headers, requestBuilder);

        // Run DELETE request
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http DELETE request to the server
     * @param requestBody Parameters that will be sent along the DELETE request to the server
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint, RequestBody requestBody) throws IOException {
        return retrieveDataDelete(endpoint, requestBody, null);
    }

    /**
     * Makes an http DELETE request to the received url, and obtains result from the web service.
     * @param endpoint Endpoint of the web service that will be called
     * @return Result of the http DELETE request to the server, or null if the request body is null
     * @param requestBody Parameters that will be sent along the DELETE request to the server
     * @param headers Parameters that will be sent as headers along the DELETE request
     * @throws IOException Event thrown if there is a problem in the connection
     */
    protected static String retrieveDataDelete(String endpoint, RequestBody requestBody, HashMap<String, String> headers) throws IOException {
        // A null body returns null and no request is made.
        if (null == requestBody) {
            return null;
        }

        // Build DELETE request
        endpoint = endpoint.replace(" ", "%20");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(endpoint);
        requestBuilder.delete(requestBody);
        appendHeaders(headers, requestBuilder);
        Request request = requestBuilder.build();

        // Run DELETE request
        OkHttpClient client = getOkHttpClient();
        Response response = client.newCall(request).execute();

        return buildResponseString(response);
    }

    private static void appendHeaders(HashMap<String, String> headers, Request.Builder requestBuilder) {
        // Add headers
        if (headers != null) {
            int headersSize = headers.size();
            // Keys and values are copied into separate lists and paired by index. This relies on
            // keySet() and values() of the same unmodified HashMap iterating in the same order.
            ArrayList<String> keys = new ArrayList<>(headers.keySet());
            ArrayList<String> values = new ArrayList<>(headers.values());

            for (int i = 0;i < headersSize;i++) {
                String key = keys.get(i);
                String value = values.get(i);
                // HashMap allows a null key and null values; such entries are skipped rather than
                // passed to addHeader.
                if (key != null && value != null) {
                    requestBuilder.addHeader(key, value);
                }
            }
        }
    }

    /**
     * Wraps the reply as {"request_status_code": N, "server_response": body}. N is 0 for 2xx and 2
     * for 4xx; every other status, including a 3xx that was not followed and any 5xx, throws
     * IOException instead.
     */
    private static String buildResponseString(Response response) throws IOException {
        int code = response.code();
        int statusCode;
        // isSuccessful() covers codes 200 to 299.
        if (response.isSuccessful()) {
            statusCode = OperationStatus.SUCCESS;
        } else if (code >= 400 && code < 500) {
            statusCode = OperationStatus.FAIL; // Client error (4xx)
        } else {
            statusCode = OperationStatus.NETWORK_ERROR; // Any other failure, reported as an IOException
        }
        // Generate final response string
        StringBuilder responseBuilder = new StringBuilder("{\"");
        responseBuilder.append(NetworkTools.REQUEST_STATUS_CODE);
        responseBuilder.append("\": ");
        responseBuilder.append(statusCode);
        switch (statusCode) {
            case OperationStatus.SUCCESS: case OperationStatus.FAIL:
                responseBuilder.append(",\"");
                responseBuilder.append(NetworkTools.REQUEST_SERVER_RESPONSE);
                responseBuilder.append("\": ");
                // string() reads the whole body into memory and closes it. requireNonNull throws
                // NullPointerException if the response has no body.
                String responseServer = Objects.requireNonNull(response.body()).string();
                if (responseServer != null && responseServer.length() > 0) {
                    responseBuilder.append(responseServer);
                } else {
                    // An empty body becomes "" so the wrapper still parses as JSON.
                    responseBuilder.append("\"\"");
                }
                responseBuilder.append("}");
                break;
            case OperationStatus.NETWORK_ERROR:
                // Thrown before anything is returned, so this status never appears in a returned
                // string; the text built so far is discarded and the response is closed.
                response.close();
                throw new IOException("Unexpected code " + response);
        }
        return responseBuilder.toString();
    }

    /**
     * Convert a RequestBody object to string
     * @param requestBody Object to convert
     * @return String representation of the received object, or an empty string if it's not possible to do the conversion
     */
    private static String getRequestBodyAsString(RequestBody requestBody) {
        // Writes the body into an in-memory buffer and decodes it as UTF-8. An IOException yields
        // "", the same result as an empty body.
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Empty string if there is an error
        return "";
    }
}
