/*
 * A BaseItem list entry whose only behaviour of its own is a fixed priority.
 */
package com.core.app.impl.apkinfo;

import com.core.app.impl.list.folder.BaseItem;

public class HeaderItem extends BaseItem {

    @Override
    public int getPriority() {
        // Priority value 1210, above ScanItem's 1200.
        return 1210;
    }
}
