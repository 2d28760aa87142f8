package filters;

import app.filter.FilterAsset;

/**
 * A filter preset: a LUT ({@link LutFilterBase}) or a duotone ({@link DuotoneFilterBase}). Every
 * preset class has a constructor without arguments, by which a parcelled filter is rebuilt.
 */
public abstract class FilterBase extends FilterAsset {

    protected FilterBase(String id) {
        super(id);
    }
}
