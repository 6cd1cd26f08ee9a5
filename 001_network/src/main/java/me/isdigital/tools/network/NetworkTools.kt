/*
 * Wraps OkHttp in blocking GET, POST, PUT and DELETE helpers. Each helper builds a fresh client
 * with 15-second connect and read timeouts, encodes spaces in the URL, adds optional headers and
 * runs the call on the calling thread. Every response goes through buildResponseString, which
 * wraps the status code and the raw server body into a JSON-like string keyed by the constants at
 * the top. String-body variants strip accents and non-ASCII characters before sending. RequestBody
 * variants send the body as given and return null when it is null. A separate check reports
 * whether the device has a connected active network.
 */
package me.isdigital.tools.network

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object NetworkTools {
    /**
     * Key names that buildResponseString writes into every returned string; callers parse the
     * result with these same keys.
     */
    const val REQUEST_STATUS_CODE = "request_status_code"
    const val REQUEST_SERVER_RESPONSE = "server_response"
    const val KEY_ERROR_MESSAGE = "error_message"

    /**
     * Both values are in seconds and are widened to Long when passed to the client builder.
     */
    private const val CONNECTION_TIMEOUT = 15
    private const val SOCKET_TIMEOUT = 15
    /**
     * Media type given to every body that these helpers build from a string.
     */
    private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    @JvmStatic
    fun isOnline(mContext: Context): Boolean {
        // A missing active network gives null, which the elvis operator turns into false.
        val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo?.isConnected ?: false
    }

    /**
     * A new client is built for every request, so no connection pool or other state is shared
     * between calls.
     */
    private fun getOkHttpClient(): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(CONNECTION_TIMEOUT.toLong(), TimeUnit.SECONDS)
        clientBuilder.readTimeout(SOCKET_TIMEOUT.toLong(), TimeUnit.SECONDS)
        return clientBuilder.build()
    }

    @Throws(IOException::class)
    fun retrieveDataGet(endpointInput: String, headers: HashMap<String, String>? = null): String {

        // Only spaces are encoded: "a b" becomes "a%20b". Every other character reaches url()
        // unchanged.
        val newEndpoint = endpointInput.replace(" ", "%20")
        val requestBuilder = Request.Builder()
                .url(newEndpoint)
                .get()
        appendHeaders(headers, requestBuilder)
        val client = getOkHttpClient()
        val request = requestBuilder.build()
        // execute() blocks until the response arrives, so callers must not run this on a thread
        // that cannot block. Network failures surface as IOException.
        val response = client.newCall(request).execute()

        return buildResponseString(response)
    }

    @Throws(IOException::class)
    fun retrieveDataPost(endpoint: String, headers: HashMap<String, String>): String {
        // Passes an empty string, so the request is sent with the body "{}".
        return retrieveDataPost(endpoint, "", headers)
    }

    @Throws(IOException::class)
    fun retrieveDataPost(endpointInput: String, jsonInput: String? = "", headers: HashMap<String, String>? = null): String {

        var jsonFixed = jsonInput
        val newEndpoint = endpointInput.replace(" ", "%20")
        val requestBuilder = Request.Builder().url(newEndpoint)
        // Null and empty input both fall back to "{}", so a POST made here always carries a JSON
        // body.
        if (jsonFixed.isNullOrEmpty()) {
            val body = RequestBody.create(JSON, "{}")
            requestBuilder.post(body)
        } else {
            // NFD splits accented letters into a base letter plus combining marks, and the regex
            // then drops every non-ASCII character. For example, "café" becomes "cafe". Characters
            // with no ASCII base, such as emoji, disappear entirely.
            jsonFixed = Normalizer.normalize(jsonFixed, Normalizer.Form.NFD)
            jsonFixed = jsonFixed.replace(Regex("[^\\p{ASCII}]"), "")
            val body: RequestBody = RequestBody.create(JSON, jsonFixed)
            requestBuilder.post(body)
        }

        appendHeaders(headers, requestBuilder)
        val client = getOkHttpClient()
        val request = requestBuilder.build()
        val response = client.newCall(request).execute()

        return buildResponseString(response)
    }

    @Throws(IOException::class)
    fun retrieveDataPost(endpointInput: String, requestBody: RequestBody?, headers: HashMap<String, String>? = null): String? {
        // A null body sends no request at all and returns null, so callers of these overloads must
        // handle a null result.
        if (requestBody == null) {
            return null
        }
        val newEndpoint = endpointInput.replace(" ", "%20");
        val requestBuilder = Request.Builder()
        requestBuilder.url(newEndpoint)
        requestBuilder.post(requestBody)
        appendHeaders(headers, requestBuilder);
        val request = requestBuilder.build()
        val client = getOkHttpClient()
        val response = client.newCall(request).execute()
        return buildResponseString(response)
    }

    @Throws(IOException::class)
    fun retrieveDataPut(endpoint: String, headers: HashMap<String, String>): String {
        // As with POST, the empty string makes the PUT send "{}".
        return retrieveDataPut(endpoint, "", headers)
    }

    @Throws(IOException::class)
    fun retrieveDataPut(endpointInput: String, jsonInput: String? = "", headers: HashMap<String, String>? = null): String {

        var jsonFixed = jsonInput
        val client = getOkHttpClient()
        val newEndpoint = endpointInput.replace(" ", "%20");
        val requestBuilder = Request.Builder().url(newEndpoint)
        // Same fallback and ASCII stripping as the POST variant; only the HTTP method differs.
        if (jsonFixed.isNullOrEmpty()) {
            val body = RequestBody.create(JSON, "{}")
            requestBuilder.put(body)
        } else {
            jsonFixed = Normalizer.normalize(jsonFixed, Normalizer.Form.NFD)
            jsonFixed = jsonFixed.replace(Regex("[^\\p{ASCII}]"), "")
            val body: RequestBody = RequestBody.create(JSON, jsonFixed)
            requestBuilder.put(body)
        }

        appendHeaders(headers, requestBuilder)
        val request = requestBuilder.build()
        val response = client.newCall(request).execute()
        return buildResponseString(response)

    }

    @Throws(IOException::class)
    fun retrieveDataPut(endpointInput: String, requestBody: RequestBody?, headers: HashMap<String, String>? = null): String? {
        if (requestBody == null) {
            return null
        }
        val newEndpoint = endpointInput.replace(" ", "%20");
        val requestBuilder = Request.Builder()
        requestBuilder.url(newEndpoint)
        requestBuilder.put(requestBody)
        appendHeaders(headers, requestBuilder);
        val request = requestBuilder.build()
        val client = getOkHttpClient()
        val response = client.newCall(request).execute()
        return buildResponseString(response)

    }

    @Throws(IOException::class)
    fun retrieveDataDelete(endpoint: String, headers: HashMap<String, String>): String {
        // The empty string leads to a DELETE with no body at all.
        return retrieveDataDelete(endpoint, "", headers)
    }

    @Throws(IOException::class)
    fun retrieveDataDelete(endpointInput: String, jsonInput: String? = "", headers: HashMap<String, String>? = null): String {

        var jsonFixed = jsonInput
        val client = getOkHttpClient()
        val newEndpoint = endpointInput.replace(" ", "%20");
        val requestBuilder = Request.Builder().url(newEndpoint)
        // Unlike POST and PUT, an empty input here sends no body instead of "{}".
        if (jsonFixed.isNullOrEmpty()) {
            requestBuilder.delete()
        } else {
            jsonFixed = Normalizer.normalize(jsonFixed, Normalizer.Form.NFD)
            jsonFixed = jsonFixed.replace(Regex("[^\\p{ASCII}]"), "")
            val body: RequestBody = RequestBody.create(JSON, jsonFixed)
            requestBuilder.delete(body)
        }

        appendHeaders(headers, requestBuilder)
        val request = requestBuilder.build()
        val response = client.newCall(request).execute()
        return buildResponseString(response)

    }

    @Throws(IOException::class)
    fun retrieveDataDelete(endpointInput: String, requestBody: RequestBody?, headers: HashMap<String, String>? = null): String? {
        if (requestBody == null) {
            return null
        }
        val newEndpoint = endpointInput.replace(" ", "%20");
        val requestBuilder = Request.Builder()
        requestBuilder.url(newEndpoint)
        requestBuilder.delete(requestBody)
        appendHeaders(headers, requestBuilder);
        val request = requestBuilder.build()
        val client = getOkHttpClient()
        val response = client.newCall(request).execute()
        return buildResponseString(response)
    }

    /**
     * A null map adds nothing. Keys and values are copied into two lists from the same map in one
     * iteration order, so index i pairs each key with its own value. addHeader appends rather than
     * replaces, so headers already on the builder are kept.
     */
    private fun appendHeaders(headers: HashMap<String, String>?, requestBuilder: Request.Builder) {
        headers?.let {
            val headersSize = it.size
            val keys = ArrayList<String?>(it.keys)
            val values = ArrayList<String?>(it.values)

            for (i in 0 until headersSize) {
                val key = keys[i]
                val value = values[i]

                // Entries with a null key or value are skipped instead of being passed to
                // addHeader.
                if (key != null && value != null) {
                    requestBuilder.addHeader(key, value)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun buildResponseString(response: Response): String {
        // Worked example: a 404 with body {"e":1} returns {"request_status_code":
        // 2,"server_response": {"e":1}}. A 200 with an empty body returns {"request_status_code":
        // 0,"server_response": ""}.
        var operationStatus = OperationStatus.SUCCESS
        val code = response.code()
        if (!response.isSuccessful) {
            // Only 4xx counts as FAIL and still returns the server body. Every other non-2xx code,
            // including 3xx and 5xx, becomes SERVER_ERROR and throws, after closing the response.
            if (400 <= code && 499 >= code) {
                operationStatus = OperationStatus.FAIL
            } else {
                operationStatus = OperationStatus.SERVER_ERROR
            }
        }
        val responseBuilder = StringBuilder("{\"")
        responseBuilder.append(REQUEST_STATUS_CODE)
        responseBuilder.append("\": ")
        // The status is written as the bare number from OperationStatus, not as a quoted string.
        responseBuilder.append(operationStatus)

        when (operationStatus) {
            OperationStatus.SUCCESS, OperationStatus.FAIL -> {
                responseBuilder.append(",\"")
                responseBuilder.append(REQUEST_SERVER_RESPONSE)
                responseBuilder.append("\": ")

                // The body is read fully into memory and appended unquoted. The result is
                // therefore valid JSON only when the server itself returns JSON or nothing.
                val response_server = response.body()?.string() ?: ""
                if (response_server.isNotEmpty()) {
                    responseBuilder.append(response_server)
                } else {
                    responseBuilder.append("\"\"")
                }
                responseBuilder.append("}")
            }
            OperationStatus.SERVER_ERROR -> {
                response.close()
                // The message includes the response's toString, which carries the status code and
                // URL for the caller's logs.
                throw IOException("Unexpected code $response")
            }
        }
        return responseBuilder.toString()
    }

    /**
     * Status numbers placed in the returned string. Of these, buildResponseString sets only
     * SUCCESS, FAIL and SERVER_ERROR, and SERVER_ERROR is thrown rather than returned.
     */
    object OperationStatus {
        const val KEY_STATUS = "operation_status"

        const val SUCCESS = 0
        const val SUCCESS_WITH_MESSAGE = 1
        const val FAIL = 2
        const val TOKEN_EXPIRED = 3
        const val SPECIAL_STATUS = 4
        const val NETWORK_ERROR = 5
        const val SERVER_ERROR = 6
        const val APP_ERROR = 7
    }
}
