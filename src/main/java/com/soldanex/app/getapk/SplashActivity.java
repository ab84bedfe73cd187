/*
 * Shared welcome screen, subclassed unchanged; none of ActivityClassProvider's methods return it.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.detail.WelcomeActivity;

public class SplashActivity
        extends WelcomeActivity {
}
