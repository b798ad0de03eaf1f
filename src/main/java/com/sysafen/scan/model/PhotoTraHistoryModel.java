/*
 * A LitePal-persisted, Serializable history record. It holds an id, four short-named text fields,
 * a file path and a creation time. The getters and setters only copy values, so saving and loading
 * go through the LitePalSupport base class and the callers.
 */
package com.sysafen.scan.model;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class PhotoTraHistoryModel extends LitePalSupport implements Serializable {
    public long id;
    public String sl;
    public String st;
    public String tt;
    public String tl;
    public String file;
    /**
     * Read and written as a bare long, with no unit enforced here.
     */
    public long createAt;

    public long getCreateAt() {
        return createAt;
    }

    public String getFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public String getSl() {
        return sl;
    }

    public String getSt() {
        return st;
    }

    public String getTl() {
        return tl;
    }

    public String getTt() {
        return tt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setTl(String tl) {
        this.tl = tl;
    }

    public void setTt(String tt) {
        this.tt = tt;
    }
}
