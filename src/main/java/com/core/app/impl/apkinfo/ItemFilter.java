package com.core.app.impl.apkinfo;

import android.content.Context;
import android.util.SparseArray;

import java.util.List;

/**
 * Define an filter interface.
 */
public interface ItemFilter {

    /**
     * Filter target item.
     *
     * @param context The context.
     * @param items   The collections of items to validate.
     * @return Returns {@code true} if it's passed, otherwise failed.
     */
    boolean filter(Context context, SparseArray<List<ScanItem>> items);
}
