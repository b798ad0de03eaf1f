// Stand-in for the HTTP helper library's string callback: the result is the body text.
package c.l.a.a.e;

import okhttp3.Response;

public abstract class StringCallback extends Callback {
    @Override
    public Object parseResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
