// Stand-in for the LitePal ORM's model base class: save() stores the model's public fields.
package org.litepal.crud;

import org.litepal.LitePal;

/**
 * Only save() exists here; the real base class also offers update, delete and isSaved.
 */
public class LitePalSupport {
    public boolean save() {
        return LitePal.save(this);
    }
}
