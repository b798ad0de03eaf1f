/*
 * One scanned page as a LitePal table row. It holds a page number, a processed file path and a raw
 * file path, an int colour filter, a float rotation, a creation time and four point values kept as
 * text. Being Serializable, it can travel in an Intent or Bundle. All members are plain accessors
 * with no checks, so the callers decide which values are valid.
 */
package com.sysafen.scan.model;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class DocPageModel extends LitePalSupport implements Serializable {
    /**
     * LitePal treats a long field named id as the primary key and fills it when the row is first
     * saved.
     */
    public long id;
    public int pageId;
    /**
     * Path of the edited image, kept apart from rawFile so the unedited source stays available.
     */
    public String file;
    public String rawFile;
    /**
     * Stored as an int, not as the ColorMode enum the editor uses; its mapping is defined by
     * whoever writes it.
     */
    public int colorFilter;
    public float rotateDegree;
    public long createTime;
    public String point1;
    public String point2;
    public String point3;
    public String point4;

    public int getColorFilter() {
        return colorFilter;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public int getPageId() {
        return pageId;
    }

    public String getPoint1() {
        return point1;
    }

    public String getPoint2() {
        return point2;
    }

    public String getPoint3() {
        return point3;
    }

    public String getPoint4() {
        return point4;
    }

    public String getRawFile() {
        return rawFile;
    }

    public float getRotateDegree() {
        return rotateDegree;
    }

    public void setColorFilter(int colorFilter) {
        this.colorFilter = colorFilter;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setPoint1(String point1) {
        this.point1 = point1;
    }

    public void setPoint2(String point2) {
        this.point2 = point2;
    }

    public void setPoint3(String point3) {
        this.point3 = point3;
    }

    public void setPoint4(String point4) {
        this.point4 = point4;
    }

    public void setRawFile(String rawFile) {
        this.rawFile = rawFile;
    }

    public void setRotateDegree(float rotateDegree) {
        this.rotateDegree = rotateDegree;
    }
}
