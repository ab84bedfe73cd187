/*
 * Answers the shared core's lookups for the home, detail, file saver, about, settings, compare and
 * service classes with this package's own subclasses; GetAPKApp creates it as its registry.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.AppComponentProvider;

public class ActivityClassProvider
        extends AppComponentProvider {
    @Override
    public Class getHomeClass() {
        return MainActivity.class;
    }

    @Override
    public Class getDetailClass() {
        return DetailActivity.class;
    }

    @Override
    public Class getFileSaverClass() {
        return FileSaverDialog.class;
    }

    @Override
    public Class getAboutClass() {
        return AboutActivity.class;
    }

    @Override
    public Class getSettingsClass() {
        return SettingActivity.class;
    }

    @Override
    public Class getCompareClass() {
        return CompareActivity.class;
    }

    @Override
    public Class getServiceClass() {
        return GetAPKService.class;
    }
}
