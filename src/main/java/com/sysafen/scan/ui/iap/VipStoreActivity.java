/*
 * Subscription store screen offering a monthly and a six-month VIP plan, with the six-month plan
 * selected on entry. The two plan rows keep the choice in their selected state, and each choice
 * also switches the extra text. The continue button reads that state to pick a product id and
 * passes it to BillingManager, both directly and inside a Bundle. The activity adds itself as a
 * PurchaseListener in onPostCreate and removes itself in onDestroy. On success it marks the ad
 * manager and its config as VIP, calls onBackPressed and posts a VipPurchasedEvent.
 */
package com.sysafen.scan.ui.iap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.bootstrap.AppBootstrap;
import app.scanner.core.events.VipPurchasedEvent;
import app.ui.base.BaseActivity;
import app.billing.BillingManager;
import app.billing.listener.PurchaseListener;

import shared.storage.util.ClickTimer;

import com.android.billingclient.api.Purchase;
import com.idevsze.office.scanner.R;

import module.ads.core.AppLovinManager;
import module.ads.core.model.config.AdConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class VipStoreActivity extends BaseActivity implements PurchaseListener {

    public LinearLayout monthlyPlan;
    public LinearLayout halfYearlyPlan;
    public TextView buyExtraText;
    /**
     * Starts as the class name. onPostCreate replaces it with "<open_id>/VipStoreActivity" when
     * the extra is present, for example "OCRActivity/Camera/VipStoreActivity".
     */
    public String tag = VipStoreActivity.class.getSimpleName();

    /**
     * openId names the screen and action that opened the store, and it becomes the prefix of tag.
     */
    public static void start(Context context, String openId) {
        Intent intent = new Intent(context, VipStoreActivity.class);
        intent.putExtra("open_id", openId);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_store_iap;
    }

    @Override
    public void initViews() {
        // Size the VIP banner to the screen width minus 30dp, keeping a 322:124 ratio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View vipBgView = findViewById(R.id.vip_background);
            ViewGroup.LayoutParams layoutParams = vipBgView.getLayoutParams();
            // Uses the application context's WindowManager; if none is returned, the screen width
            // is taken as 0.
            WindowManager wm = (WindowManager) AppBootstrap.instance.application.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth;
            if (wm == null) {
                screenWidth = 0;
            } else {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                // getRealSize gives the full display size including system bars, and it needs API
                // 17, which is what the version check guards.
                display.getRealSize(size);
                screenWidth = size.x;
            }
            int targetWidth = screenWidth - Math.round(30 * AppBootstrap.instance.application.getResources().getDisplayMetrics().density);
            layoutParams.width = targetWidth;
            // Example: a 1080 px screen at density 3.0 gives 1080 - 90 = 990 px wide and 990 * 124
            // / 322 = 381 px high, using integer division.
            layoutParams.height = targetWidth * 124 / 322;
        }
        findViewById(R.id.back).setOnClickListener(this);
        monthlyPlan = findViewById(R.id.ll_monthly_plan);
        halfYearlyPlan = findViewById(R.id.ll_half_yearly_plan);
        // The half-yearly row starts selected to match the store_action3 text set below; the
        // selection and the text must stay in step.
        monthlyPlan.setSelected(false);
        halfYearlyPlan.setSelected(true);
        monthlyPlan.setOnClickListener(this);
        halfYearlyPlan.setOnClickListener(this);
        findViewById(R.id.ll_continue).setOnClickListener(this);
        buyExtraText = findViewById(R.id.tv_buy_extra);
        buyExtraText.setText(R.string.store_action3);
    }

    @Override
    public void onViewClicked(int id) {
        // Each plan tap leaves exactly one row selected and sets the extra text that belongs to
        // that plan.
        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.ll_monthly_plan:
                halfYearlyPlan.setSelected(false);
                monthlyPlan.setSelected(true);
                buyExtraText.setText(R.string.store_action2);
                break;
            case R.id.ll_half_yearly_plan:
                halfYearlyPlan.setSelected(true);
                monthlyPlan.setSelected(false);
                buyExtraText.setText(R.string.store_action3);
                break;
            case R.id.ll_continue:
                String productId;
                Bundle bundle = new Bundle();
                // The monthly plan is checked first, so it wins if both rows are selected. If
                // neither is selected, continue does nothing.
                if (monthlyPlan.isSelected()) {
                    productId = "vip_plan_one_month";
                    bundle.putString("product_id", productId);
                } else if (halfYearlyPlan.isSelected()) {
                    productId = "vip_plan_six_months";
                    bundle.putString("product_id", productId);
                } else {
                    return;
                }
                // The Bundle carries the id under "product_id", the key that onPurchaseSuccess and
                // initData read back.
                BillingManager.getInstance().launchPurchase(this, productId, bundle);
                // The click is logged after the purchase flow is launched, labelled with tag so
                // the entry point travels with the product id.
                ClickTimer.logClick(tag, productId);
                break;
            default:
                break;
        }
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        String productId;
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("product_id");
            String tag = "[" + this.tag + "]" + productId;
            HashMap<String, Object> map = new HashMap<>();
            map.put("content", tag);
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        BillingManager billingManager = BillingManager.getInstance();
        // The contains check keeps this activity from appearing twice in the shared listener list.
        if (!billingManager.purchaseListeners.contains(this)) {
            billingManager.purchaseListeners.add(this);
        }
        Intent intent = getIntent();
        // Without the extra, tag keeps the plain class name.
        if (intent.hasExtra("open_id")) {
            tag = intent.getStringExtra("open_id") + "/" + VipStoreActivity.class.getSimpleName();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingManager billingManager = BillingManager.getInstance();
        // Removing the activity here stops BillingManager from keeping a reference to a destroyed
        // screen.
        if (billingManager.purchaseListeners.contains(this)) {
            billingManager.purchaseListeners.remove(this);
        }
    }

    @Override
    public void onBillingReady() {
    }

    @Override
    public void onPurchaseFailed(Purchase purchase, @Nullable Bundle bundle) {

    }

    @Override
    public void onPurchaseSuccess(Purchase purchase, @Nullable Bundle bundle) {
        // bundle is nullable
        Toast.makeText(this, R.string.toast_subscribe_success, Toast.LENGTH_LONG).show();
        // VIP is set on the manager in every case. It is also set on the config, with ads turned
        // off, only when a config has been loaded; a null config is skipped.
        AppLovinManager adManager = AppLovinManager.getInstance();
        adManager.vipPurchased = true;
        AdConfig adConfig = adManager.adConfig;
        if (adConfig != null) {
            adConfig.vipPurchased = true;
            adConfig.adsEnabled = false;
        }
        if (bundle != null) {
            String productId = bundle.getString("product_id");
            String tag = "[" + this.tag + "]" + productId;
            HashMap<String, Object> map = new HashMap<>();
            map.put("content", tag);
        }
        // The screen is closed first, and only then is the VipPurchasedEvent posted on the default
        // EventBus.
        onBackPressed();
        EventBus.getDefault().post(new VipPurchasedEvent());
    }
}
