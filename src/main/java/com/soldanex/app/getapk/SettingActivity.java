/*
 * Shared settings screen, subclassed unchanged; ActivityClassProvider reports it as the settings
 * class.
 */
package com.soldanex.app.getapk;

public class SettingActivity
        extends com.core.app.impl.detail.SettingsActivity {
}
