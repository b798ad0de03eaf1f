// Stand-in for the HTTP helper library's GET request builder, handing on to okhttp3.
package c.l.a.a.d;

import okhttp3.HttpUrl;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetBuilder {
    /** The request URL. */
    public String url;

    public final Map<String, String> params = new LinkedHashMap<>();

    /** Adds a query parameter. */
    public GetBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** Builds the request. */
    public RequestCall build() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new RequestCall(builder.build());
    }
}
