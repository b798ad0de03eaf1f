// Stand-in for the HTTP helper library's callback base.
package c.l.a.a.e;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback {
    /** Turns the response into the result handed to onResponse. */
    public abstract Object parseResponse(Response response, int id) throws Exception;

    /** The request failed. */
    public abstract void onError(Call call, Exception e, int id);

    /** The request succeeded with the parsed result. */
    public abstract void onResponse(Object result, int id);
}
