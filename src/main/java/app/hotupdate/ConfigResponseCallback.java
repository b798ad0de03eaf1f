/*
 * Handles the manifest request started in HotUpdateManager.initialize. On error it clears the
 * manager's updating flag and posts code -1 with an empty name. A non-empty body is parsed on a
 * new thread by ConfigParseTask.
 */
package app.hotupdate;

import android.text.TextUtils;

import app.hotupdate.event.UpdateEvent;

import c.l.a.a.e.StringCallback;

import e.h.a.LogPrinter;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Call;

public class ConfigResponseCallback extends StringCallback {
    public final HotUpdateManager manager;

    public ConfigResponseCallback(HotUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogPrinter.d(HotUpdateManager.TAG + "[onError]" + e.toString());
        manager.updating = false;
        EventBus.getDefault().post(new UpdateEvent("", -1));
    }

    @Override
    public void onResponse(Object o, int id) {
        String response = (String) o;
        // Set on every response, including an empty body that starts no parsing.
        manager.updating = true;
        if (!TextUtils.isEmpty(response)) {
            LogPrinter.d(HotUpdateManager.TAG + "[onResponse]" + response);
            new Thread(new ConfigParseTask(manager, response)).start();
        }
    }
}
