/*
 * Sends one batch of CSV motion text to a bulk endpoint through Volley. reportToTransponder builds
 * a POST StringRequest whose headers declare gzip-encoded plain text and whose body is the
 * gzip-compressed string. It then adds the request to a static RequestQueue, which the first call
 * creates and later calls reuse. Success responses are only logged.
 */
package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.GzipUtils;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
class KineticNetworkManager {

    /**
     * All batches are posted to this bulk endpoint; the system property kinetic.api.url replaces
     * its base.
     */
    private static final String API_BASE_URL = System.getProperty("kinetic.api.url", "https://kinetic-api.example/v2/kinetic/");
    /**
     * The bulk path is appended once when the class loads, so a kinetic.api.url value set after
     * that has no effect.
     */
    private static final String API_BULK_URL = API_BASE_URL + "bulk/android";

    // Header
    public static final String CONTENT_TYPE_PLAIN = "text/plain";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_ENCODING_GZIP = "gzip";

    private static RequestQueue requestQueue;

    public static void reportToTransponder(final Context context, final String stringData) {
        Log.e("@", "reportToTransponder");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                API_BULK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("KineticNetworkManager", "onResponse: " + response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> mHeaders = new ArrayMap<>();

                // The gzip Content-Encoding header must match getBody, which returns the
                // compressed bytes rather than the raw string.
                mHeaders.put(CONTENT_TYPE, CONTENT_TYPE_PLAIN);
                mHeaders.put(CONTENT_ENCODING, CONTENT_ENCODING_GZIP);

                return mHeaders;
            }

            /**
             * Get Gzip Body
             */
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Starts as an empty array, so if compression throws IOException the request is
                // still sent, with an empty body.
                byte[] compressed = new byte[0];
                try {
                    compressed = GzipUtils.compress(stringData);
                } catch (IOException e) {
                }
                return compressed;
            }
        };

        // One queue, on the application context, is built on the first call and shared by uploads.
        if (requestQueue == null) {
            // Building the queue from the application context keeps it from being tied to the
            // service or other context passed in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // Volley sends the request asynchronously, so this method returns before the upload
        // finishes and the listeners run later.
        requestQueue.add(stringRequest);
    }
}
