package com.otaliastudios.cameraview;

import android.util.Size;

import java.util.List;

/**
 * Stand-in for the camera library's picture size selector: orders the offered sizes, the first
 * one is taken.
 */
public interface SizeSelector {
    /**
     * Uses android.util.Size; the library's selectors take its own Size class.
     */
    List<Size> select(List<Size> sizes);
}
