/*
 * Extends ObjectPool with a filter field that starts as null and overrides flagAsDirty only to
 * delegate to the superclass.
 */
package ly.img.android.pesdk.backend.operator.preview;

import assets.FilterAsset;
import operation.ObjectPool;

public class GlFilterOperation extends ObjectPool {
    private FilterAsset filter = null;

    @Override
    public void flagAsDirty() {
        super.flagAsDirty();
    }

}
