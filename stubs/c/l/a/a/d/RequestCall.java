// Stand-in for the HTTP helper library's built request: runs it on okhttp3 and hands the
// result to the callback.
package c.l.a.a.d;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    static final OkHttpClient CLIENT = new OkHttpClient();

    public final okhttp3.HttpUrl url;

    public RequestCall(okhttp3.HttpUrl url) {
        this.url = url;
    }

    /** Runs the request; the callback gets the parsed body or the failure. */
    public void execute(final c.l.a.a.e.Callback callback) {
        final int id = 0;
        CLIENT.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, e, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                    }
                    result = callback.parseResponse(response, id);
                } catch (Exception e) {
                    callback.onError(call, e, id);
                    return;
                } finally {
                    response.close();
                }
                callback.onResponse(result, id);
            }
        });
    }
}
