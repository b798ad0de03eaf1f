// Stand-in for the HTTP helper library's GET request builder, handing on to okhttp3.
package c.l.a.a.d;

import okhttp3.HttpUrl;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    /** The request URL. */
    public String a;

    public final Map<String, String> params = new LinkedHashMap<>();

    /** Adds a query parameter. */
    public a_2 a(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** Builds the request. */
    public b_2 a() {
        HttpUrl.Builder url = HttpUrl.get(a).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new b_2(url.build());
    }
}
