/*
 * Orders camera picture sizes from the largest area down, for the camera library's size selection.
 */
package billing.support;

import android.util.Size;

import com.otaliastudios.cameraview.SizeSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picture size choice: the offered sizes from the largest area down, so the camera takes the
 * largest.
 */
public class ReverseOrderSorter implements SizeSelector {
    @Override
    public List<Size> select(List<Size> sizes) {
        // Sorting a copy leaves the caller's list unchanged.
        List<Size> result = new ArrayList<>(sizes);
        Collections.sort(result, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // The arguments are swapped to get descending order: 4000x3000 (12,000,000) sorts
                // before 1920x1080 (2,073,600), and equal areas keep their input order because
                // Collections.sort is stable.
                return Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight());
            }
        });
        return result;
    }
}
