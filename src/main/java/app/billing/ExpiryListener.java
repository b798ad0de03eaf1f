/*
 * Compares a time handed in by ExpiryChecker with the VIP expiry captured when the listener was
 * registered. Once the checked time is later, it blanks the stored account and zeroes the expiry,
 * the same preferences clearVipRecord resets.
 */
package app.billing;

import android.util.Log;

import billing.support.AppUtils;

public class ExpiryListener implements ExpiryChecker.ExpiryCallback {
    public final long expiryTime;
    public final BillingManager manager;

    public ExpiryListener(BillingManager billingManager, long millis) {
        manager = billingManager;
        expiryTime = millis;
    }

    @Override
    public void checkExpired(long millis) {
        if (manager.debug) {
            Log.w("b", "检测会员是否过期:当前时间-" + millis + ",过期时间:" + expiryTime);
        }
        // The comparison is strict, so a time equal to the expiry does not clear anything.
        if(millis > expiryTime){
            if(manager.context != null) {
                AppUtils.putIapPref(manager.context, "key_account_google", "");
                AppUtils.putIapPref(manager.context, "key_vip_expired_time", 0L);
            }
        }
    }
}
