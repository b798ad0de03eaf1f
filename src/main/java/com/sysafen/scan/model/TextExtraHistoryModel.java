/*
 * A LitePal-persisted, Serializable history record holding an id, a file path, one text field and
 * a creation time. All of its members are plain accessors.
 */
package com.sysafen.scan.model;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class TextExtraHistoryModel extends LitePalSupport implements Serializable {
    public long id;
    public String file;
    public String st;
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

    public String getSt() {
        return st;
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

    public void setSt(String st) {
        this.st = st;
    }
}
