/*
 * Gson target for the project settings JSON: the max_free_use_count key fills maxFreeUseCount, and
 * an absent key leaves it 0.
 */
package com.sysafen.scan.bean;

import com.google.gson.annotations.SerializedName;

public class ProjectConfigBean {
    @SerializedName("max_free_use_count")
    public int maxFreeUseCount;

    public int getMaxFreeUseCount() {
        return maxFreeUseCount;
    }

    public void setMaxFreeUseCount(int maxFreeUseCount) {
        this.maxFreeUseCount = maxFreeUseCount;
    }
}
