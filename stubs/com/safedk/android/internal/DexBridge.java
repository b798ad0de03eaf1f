// Stand-in for the ad-SDK monitor's start-up hook: there is no monitor, so it does nothing.
package com.safedk.android.internal;

import android.content.Context;

public final class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
