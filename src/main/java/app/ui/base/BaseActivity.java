/*
 * Gives activities a shared lifecycle skeleton. onCreate sets the subclass layout, calls initViews
 * and then initData, and registers with the default EventBus last. onDestroy dismisses any loading
 * dialog and unregisters. onClick debounces taps against a shared timestamp and forwards the view
 * id of each accepted tap to onViewClicked. A single lazily created WaitingDialog serves as the
 * loading indicator. A FinishEvent posted on the bus finishes every registered activity except
 * HomeActivity.
 */
package app.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.bootstrap.reserved.FinishEvent;

import shared.storage.util.ClickTimer;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.HomeActivity;

import app.ui.waiting.WaitingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created on the first showLoading call and reused after that.
     */
    public WaitingDialog loadingDialog;

    public abstract int getLayoutId();

    public abstract void initViews();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews and initData so that subclasses can look up their
        // views. The bus registration comes last, so events reach only a fully initialised
        // activity.
        setContentView(getLayoutId());
        initViews();
        initData(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public final void onClick(View v) {
        // ignore clicks that come within 300 ms of the previous one
        long now = System.currentTimeMillis();
        boolean fastClick;
        // The timestamp is static in ClickTimer, so it is shared by every caller. For example,
        // with taps at 1000 and 1200 ms, the second tap is dropped and the stamp stays at 1000; a
        // tap at 1300 ms passes because the difference reaches 300.
        if (now - ClickTimer.lastClickTime >= 300L) {
            ClickTimer.lastClickTime = now;
            fastClick = false;
        } else {
            fastClick = true;
        }
        if (fastClick) return;
        onViewClicked(v.getId());
    }

    public void onViewClicked(@IdRes int id) {
    }

    public void initData(@Nullable Bundle savedInstanceState) {
    }

    public void showLoading(boolean cancelable) {
        // A dialog cannot be attached to the window of a finishing or destroyed activity.
        // isDestroyed exists only from API 17, hence the version check.
        if (isFinishing()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) return;
        }
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this, R.style.DialogTheme_NoDim);
        }
        // cancelable controls both back-key and outside-touch cancelling.
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelable);
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // dismiss can throw if the window is already detached; the exception is only logged.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loading dialog still showing would leak its window with the screen.
        dismissLoading();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishEvent event) {
        String simpleName = this.getClass().getSimpleName();
        // The comparison is by simple name, so any class named HomeActivity stays open and every
        // other subscriber finishes.
        if (!HomeActivity.class.getSimpleName().equals(simpleName))
            finish();
    }
}
