/*
 * Shared about screen, changed only by returning a fixed publisher name.
 */
package com.soldanex.app.getapk;

public class AboutActivity
        extends com.core.app.impl.detail.AboutActivity {
    @Override
    public String getPublisherName() {
        return "Example Studio";
    }
}
