/*
 * Abstract registry of classes. Each getter returns the Class that core code starts for one screen
 * or for the service, and CoreApplication gets the subclass's registry through createRegistry.
 */
package com.core.app.impl;

/**
 * Registry of the concrete classes the core screens start. The application's subclass hands back
 * its own subclasses.
 */
public abstract class AppComponentProvider {

    public abstract Class getHomeClass();

    public abstract Class getDetailClass();

    public abstract Class getFileSaverClass();

    public abstract Class getAboutClass();

    public abstract Class getSettingsClass();

    public abstract Class getCompareClass();

    public abstract Class getServiceClass();
}
