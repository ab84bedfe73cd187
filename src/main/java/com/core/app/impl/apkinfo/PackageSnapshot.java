/*
 * Holds a subset of package details in a form that can travel through a Parcel between components.
 * It is filled either field by field through setters or in one step from an AppDetailText by
 * copyFrom. The Parcel constructor and writeToParcel must list the fields in the same order.
 * Setters and copyFrom store the given arrays by reference, and getters return those same arrays.
 */
package com.core.app.impl.apkinfo;

import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of package details.
 */
@SuppressWarnings("unused")
public class PackageSnapshot implements Parcelable {
    /**
     * Receives AppDetailText.sourcePath when filled through copyFrom.
     */
    private String sourceDir;
    /**
     * Starts empty, so a snapshot nobody filled reports "" here until a setter or the parcel
     * assigns another value.
     */
    private String description = "";
    private String packageName;
    private String versionName;
    private ActivityInfo[] activities;
    private ActivityInfo[] receivers;
    private ServiceInfo[] services;
    private ProviderInfo[] providers;
    private Signature[] signatures;
    private String[] permissions;
    private String label;
    private long size;
    private int buildType;
    private int versionCode;
    private int minSdk;

    public PackageSnapshot() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, from packageName through
     * description. Arrays written as null come back as null through createStringArray and
     * createTypedArray.
     */
    protected PackageSnapshot(Parcel in) {
        packageName = in.readString();
        versionName = in.readString();
        sourceDir = in.readString();
        versionCode = in.readInt();
        label = in.readString();
        size = in.readLong();
        buildType = in.readInt();
        permissions = in.createStringArray();
        activities = in.createTypedArray(ActivityInfo.CREATOR);
        receivers = in.createTypedArray(ActivityInfo.CREATOR);
        services = in.createTypedArray(ServiceInfo.CREATOR);
        providers = in.createTypedArray(ProviderInfo.CREATOR);
        signatures = in.createTypedArray(Signature.CREATOR);
        minSdk = in.readInt();
        description = in.readString();
    }

    /**
     * Carries packageName, versionName, sourcePath, versionCode, label, size, buildType,
     * permissions, the four component arrays, signatures, minSdk and extraInfo. Other
     * AppDetailText fields, such as targetSdk, icon, paths and times, are not copied. The arrays
     * are shared with the source, so later changes to their elements show in both objects.
     */
    public void copyFrom(AppDetailText info) {
        setPackageName(info.packageName);
        setVersionName(info.versionName);
        setSourceDir(info.sourcePath);
        setVersionCode(info.versionCode);
        setLabel(info.label);
        setSize(info.size);
        setBuildType(info.buildType);
        setPermissions(info.permissions);
        setActivities(info.activities);
        setReceivers(info.receivers);
        setServices(info.services);
        setProviders(info.providers);
        setSignatures(info.signatures);
        setMinSdk(info.minSdk);
        setDescription(info.extraInfo);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setActivities(ActivityInfo[] activities) {
        this.activities = activities;
    }

    public void setProviders(ProviderInfo[] providers) {
        this.providers = providers;
    }

    public void setServices(ServiceInfo[] services) {
        this.services = services;
    }

    public void setSignatures(Signature[] signatures) {
        this.signatures = signatures;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setReceivers(ActivityInfo[] receivers) {
        this.receivers = receivers;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public String getPackageName() {
        return packageName;
    }

    public ActivityInfo[] getActivities() {
        return activities;
    }

    public ActivityInfo[] getReceivers() {
        return receivers;
    }

    public ServiceInfo[] getServices() {
        return services;
    }

    public ProviderInfo[] getProviders() {
        return providers;
    }

    public Signature[] getSignatures() {
        return signatures;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getLabel() {
        return label;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public long getSize() {
        return size;
    }

    public int getBuildType() {
        return buildType;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public String getDescription() {
        return description;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Rebuilds each snapshot through the Parcel constructor, so it depends on the same field
     * order.
     */
    public static final Creator<PackageSnapshot> CREATOR = new Creator<PackageSnapshot>() {
        @Override
        public PackageSnapshot createFromParcel(Parcel in) {
            return new PackageSnapshot(in);
        }

        @Override
        public PackageSnapshot[] newArray(int size) {
            return new PackageSnapshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Passes the flags on to every typed array so the component and signature elements are written
     * with the same flags. Any field added here must also be read at the same position in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(sourceDir);
        dest.writeInt(versionCode);
        dest.writeString(label);
        dest.writeLong(size);
        dest.writeInt(buildType);
        dest.writeStringArray(permissions);
        dest.writeTypedArray(activities, flags);
        dest.writeTypedArray(receivers, flags);
        dest.writeTypedArray(services, flags);
        dest.writeTypedArray(providers, flags);
        dest.writeTypedArray(signatures, flags);
        dest.writeInt(minSdk);
        dest.writeString(description);
    }
}
