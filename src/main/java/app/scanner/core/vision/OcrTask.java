/*
 * An AsyncTask that builds a TEXT_DETECTION request for the single bitmap, posts it with OkHttp on
 * the background thread and parses the first response. doInBackground returns the text, or returns
 * null and leaves the reason in error. onPostExecute then calls onSuccess or onFailure on the main
 * thread. The URL resource is read through AppBootstrap.instance, so bootstrap must have run.
 */
package app.scanner.core.vision;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.bootstrap.AppBootstrap;

import com.idevsze.office.scanner.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the bitmap as a JPEG to the text-recognition service (R.string.ocr_service_url) in an
 * images:annotate request with the given key, headers and language hint, and hands the recognised
 * text to the listener.
 */
public class OcrTask extends AsyncTask<Void, Void, String> {
    public final OcrListener listener;
    public final String key;
    public final Map<String, String> headers;
    public final Bitmap bitmap;
    public final String language;
    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask orders the two, so no
     * locking is needed.
     */
    public String error;

    public OcrTask(OcrListener listener, String key, Map<String, String> headers, Bitmap bitmap, String language) {
        this.listener = listener;
        this.key = key;
        this.headers = headers;
        this.bitmap = bitmap;
        this.language = language;
    }

    @Override
    public void onPreExecute() {
        listener.onStart();
    }

    @Override
    public String doInBackground(Void... voids) {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Compressed at quality 90, then base64 encoded with NO_WRAP so that the JSON string
            // holds no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            JSONObject request = new JSONObject()
                    .put("image", new JSONObject().put("content", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)))
                    .put("features", new JSONArray().put(new JSONObject().put("type", "TEXT_DETECTION")));
            // A null or empty language sends no imageContext, so no language hint is given.
            if (!TextUtils.isEmpty(language)) {
                request.put("imageContext", new JSONObject().put("languageHints", new JSONArray().put(language)));
            }
            // The single request is wrapped in a requests array of one entry.
            String body = new JSONObject().put("requests", new JSONArray().put(request)).toString();
            String url = AppBootstrap.instance.application.getString(R.string.ocr_service_url);
            // The key is appended as a key query parameter, so the URL resource must not already
            // carry a query string.
            Request.Builder builder = new Request.Builder()
                    .url(url + "?key=" + key)
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body));
            // header() replaces any earlier value for the same name instead of adding a second
            // one.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // A new client for each task, with a 60-second read timeout; connect and write keep
            // OkHttp's defaults.
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
            try (Response response = client.newCall(builder.build()).execute()) {
                // The body is read before the status check; on an HTTP error only the status code
                // is reported.
                String reply = response.body().string();
                if (!response.isSuccessful()) {
                    error = "HTTP " + response.code();
                    return null;
                }
                // Only the first entry of responses is used, matching the one request sent.
                JSONObject result = new JSONObject(reply).getJSONArray("responses").getJSONObject(0);
                // A per-image error object is reported by its message even when the HTTP status
                // was a success.
                if (result.has("error")) {
                    error = result.getJSONObject("error").optString("message");
                    return null;
                }
                // A missing fullTextAnnotation counts as no text, and empty text becomes a
                // failure, so onSuccess never receives an empty string.
                String text = result.optJSONObject("fullTextAnnotation") == null ? ""
                        : result.getJSONObject("fullTextAnnotation").optString("text");
                if (TextUtils.isEmpty(text)) {
                    error = "no text found";
                    return null;
                }
                return text;
            }
        } catch (Exception e) {
            // Any exception, whether from the network, JSON or compression, becomes a failure;
            // String.valueOf turns a missing message into the text null.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    public void onPostExecute(String text) {
        // A null text always means failure, and every null return above sets error first.
        if (text != null) {
            listener.onSuccess(text);
        } else {
            listener.onFailure(error);
        }
    }
}
