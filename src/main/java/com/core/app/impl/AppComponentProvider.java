package com.core.app.impl;

/**
 * Registry of the concrete classes the core screens start. The application's subclass hands back
 * its own subclasses; what each getter returns is decided there, not by the getter's name.
 */
public abstract class AppComponentProvider {

    public abstract Class getHomeClass();

    public abstract Class getSettingsClass();

    public abstract Class getCompareClass();

    public abstract Class getAboutClass();

    public abstract Class getPrivacyClass();

    public abstract Class getLicenseClass();

    public abstract Class getDetailClass();
}
