/*
 * Base observer that reloads an AdListObserver from its source when the status is ad_list.json.
 * Subclasses must be AdListObserver, because update casts to it for any non-empty status.
 */
package app.hotupdate;

import android.text.TextUtils;

import app.ads.AdListObserver;

import java.util.Observable;
import java.util.Observer;

public abstract class UpdateObserver implements Observer {
    @Override
    public void update(Observable observable, Object arg) {
        String status = ((UpdateObservable) observable).status;
        if (!TextUtils.isEmpty(status)) {
            AdListObserver observer = (AdListObserver) this;
            if ("ad_list.json".equals(status)) {
                observer.reload(observer.source);
            }
        }
    }
}
