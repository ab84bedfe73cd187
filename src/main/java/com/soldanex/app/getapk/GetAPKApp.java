/*
 * Application class that hands the core a new ActivityClassProvider as its registry of this
 * package's component classes.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;

public class GetAPKApp
        extends CoreApplication {
    @Override
    protected AppComponentProvider createRegistry() {
        return new ActivityClassProvider();
    }
}
