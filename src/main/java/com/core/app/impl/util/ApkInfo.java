/*
 * Reads facts out of APK archives and package metadata and turns them into display text. Signature
 * checks go from getArchiveBuildType through verifySignatures to isDebugCertificate, which give
 * the build-type code that getBuildTypeName turns into a label. getMinSdkVersion goes through
 * openManifestParser, createAssetManager and addAssetPath to read the binary manifest with an
 * AssetManager built by reflection. The join, get-names and sort helpers flatten or order
 * component arrays, and buildDiffInfo uses containsObject and difference to mark names added or
 * removed between two lists. The only shared state is the API-level name table, which is rebuilt
 * when found null.
 */
package com.core.app.impl.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.text.Html;
import android.util.SparseArray;

import com.core.app.impl.apkinfo.AppDetailText;
import com.core.app.impl.apkinfo.ChangeSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApkInfo {

    /**
     * Maps API levels 8 through 28 to display names; getApiLevelName rebuilds the table if this
     * field is null.
     */
    private static SparseArray<String> apiLevelNames = createApiLevelNames();

    /**
     * 获取Apk安装包的签名证书信息
     */
    public static int getArchiveBuildType(Context context, String packagePath) {
        PackageManager pm = context.getPackageManager();
        // Reads the signatures of the archive at packagePath without installing it; an archive
        // that cannot be parsed gives null and so build type 0.
        PackageInfo pi = pm.getPackageArchiveInfo(packagePath, PackageManager.GET_SIGNATURES);
        if (pi == null) return 0;
        // No details holder is passed, so only the numeric code comes back: 0, 1 or 10.
        return verifySignatures(pi.signatures, null);
    }

    /*
     * 获取根目录下Manifest文件的最小SDK版本
     */
    public static int getMinSdkVersion(File apkFile) {
        XmlResourceParser parser = null;
        try {
            parser = openManifestParser(apkFile);
            if (parser == null) {
                return -1;
            }
            // Returns at the first minSdkVersion attribute of the first uses-sdk start tag; a
            // manifest without one runs to END_DOCUMENT and falls through to -1.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if ((parser.getEventType() == XmlPullParser.START_TAG)
                        && parser.getName().equals("uses-sdk")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("minSdkVersion")) {
                            // getAttributeIntValue yields -1 when the value cannot be read as an
                            // integer, the same result as not found.
                            return parser.getAttributeIntValue(i, -1);
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // The parser holds the manifest's block until it is closed.
            if (parser != null) {
                parser.close();
            }
        }

        // -1 covers a missing parser, a missing attribute and a parse or I/O failure alike.
        return -1;
    }

    /**
     * 为AssetManager的实例对象资源路径设置添加一个资源路径
     */
    private static int addAssetPath(File apkFile, Object assets) {
        // A missing or unreadable file, or a null AssetManager, returns -1 before any reflection
        // happens.
        if (apkFile == null || !apkFile.canRead()) return -1;
        if (assets == null) return -1;

        try {
            // addAssetPath is reached by reflection on the runtime class; its int result is the
            // cookie that openManifestParser uses to open the manifest.
            Method method =
                    assets.getClass().getMethod("addAssetPath", String.class);
            // Reflection failures and exceptions thrown inside addAssetPath both map to -1.
            return (Integer) method.invoke(assets, apkFile.getAbsolutePath());
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // ignore
            return -1;
        }
    }

    /**
     * 校验
     */
    public static int verifySignatures(Signature[] signatures, AppDetailText details) {
        // No signatures means code 0, which getBuildTypeName shows as Ukn.
        if (signatures == null || signatures.length < 1) {
            return 0;
        }

        int result = 0;
        StringBuilder info = new StringBuilder();

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The result becomes 10 (release) as soon as the X.509 factory exists and drops to 1
            // only when a debug subject is found, so a later parsing exception leaves 10.
            result = 10;

            for (Signature signature : signatures) {
                // Subjects of several certificates are separated by ***.
                if (info.length() > 0) {
                    info.append("***");
                }
                InputStream input = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(input);
                X500Principal principal = certificate.getSubjectX500Principal();
                if (principal != null) {
                    String subject = principal.getName();
                    info.append(subject);

                    // The first debug certificate ends the loop, so subjects after it are not
                    // collected: with a debug certificate first and a release one second, result
                    // is 1 and info holds only the first subject.
                    if (subject != null && isDebugCertificate(subject)) {
                        result = 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Runs even after a parsing exception, so details gets the result and the subjects
            // gathered up to that point. Commas become newlines so each name attribute sits on its
            // own line.
            if (details != null) {
                details.buildType = result;
                details.extraInfo = info.toString().replace(",", "\n");
            }
        }
        return result;
    }

    /**
     * 创建并返回一个 ChangeSummary 对象.
     */
    public static ChangeSummary buildDiffInfo(String[] oldNames, String[] newNames) {
        // Example: old [a, b] and new [b, c] give "b", green "c", then red "a", one per line, with
        // 1 added and 1 removed.
        ChangeSummary change = new ChangeSummary();

        // With no old list every new name counts as added and the summary is plain text, one name
        // per line, or -- when the new list is empty too.
        if (oldNames == null || oldNames.length < 1) {
            change.setSummary(joinStrings(newNames));
            if (newNames != null) {
                change.setAddedCount(newNames.length);
            }
            return change;
        }
        // An empty new list with a non-empty old list returns the change without setting a summary
        // or counts.
        if (newNames == null || newNames.length < 1) return change;

        StringBuilder value = new StringBuilder();
        int added = 0;
        for (String name : newNames) {
            // Membership uses equals; names also in the old list stay plain, each added one is
            // wrapped in a font tag.
            if (!containsObject(oldNames, name)) {
                added++;
                value.append("<font color='").append("#43A047").append("'>")
                        .append(name).append("</font>");
            } else {
                value.append(name);
            }
            value.append("<br>");
        }
        change.setAddedCount(added);

        // Names in the old list but not the new one, in old-list order, are appended after all the
        // new names.
        List<String> diff = difference(oldNames, newNames);
        if (UiUtils.isNotEmpty(diff)) {
            for (String name : diff) {
                value.append("<font color='").append("#E53935").append("'>")
                        .append(name).append("</font>");
                value.append("<br>");
            }
            change.setRemovedCount(diff.size());
        }
        // Drops the final <br>, which is exactly four characters long.
        if (value.length() > 4) value.delete(value.length() - 4, value.length());
        // Html.fromHtml turns the tags into styled text, so the summary carries the colors.
        change.setSummary(Html.fromHtml(value.toString()));
        return change;
    }

    /**
     * 创建并返回一个AssetManager对象
     */
    private static Object createAssetManager() {
        try {
            // Built with Class.forName and newInstance; any reflection failure gives null, which
            // openManifestParser turns into a null parser.
            final Class<?> clazz = Class.forName("android.content.res.AssetManager");
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getApiLevelName(int api) {
        // Levels outside the table, such as 7 or 29, give --.
        if (apiLevelNames == null) apiLevelNames = createApiLevelNames();
        String apiName = apiLevelNames.get(api);
        return apiName == null ? "--" : apiName;
    }

    /**
     * 将活动名称数组格式化为字符串.
     */
    public static String joinActivityNames(ActivityInfo[] activities) {
        StringBuilder sb = new StringBuilder();
        // Null entries print as ***, and the trailing newline is removed, so three activities give
        // exactly two newlines; null or empty input gives --.
        if (activities != null && activities.length > 0) {
            for (ActivityInfo activity : activities) {
                sb.append(activity == null ? "***" : activity.name).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 将功能名称数组格式化为字符串.
     */
    public static String joinFeatureNames(FeatureInfo[] features) {
        StringBuilder sb = new StringBuilder();
        // Same layout as joinActivityNames: *** for null entries, no trailing newline, -- when
        // empty.
        if (features != null && features.length > 0) {
            for (FeatureInfo feature : features) {
                sb.append(feature == null ? "***" : feature.name).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 将插装对象名称数组格式化为字符串.
     */
    public static String joinInstrumentationNames(InstrumentationInfo[] instrumentations) {
        StringBuilder sb = new StringBuilder();
        // Same layout as the other joins: *** for null entries, no trailing newline, -- when
        // empty.
        if (instrumentations != null && instrumentations.length > 0) {
            for (InstrumentationInfo instrumentation : instrumentations) {
                sb.append(instrumentation == null ? "***" : instrumentation.name).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 将应用服务提供名称数组格式化为字符串.
     */
    public static String joinProviderNames(ProviderInfo[] providers) {
        StringBuilder sb = new StringBuilder();
        // Same layout as the other joins: *** for null entries, no trailing newline, -- when
        // empty.
        if (providers != null && providers.length > 0) {
            for (ProviderInfo provider : providers) {
                sb.append(provider == null ? "***" : provider.name).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 将服务名称数组格式化为字符串.
     */
    public static String joinServiceNames(ServiceInfo[] services) {
        StringBuilder sb = new StringBuilder();
        // Same layout as the other joins: *** for null entries, no trailing newline, -- when
        // empty.
        if (services != null && services.length > 0) {
            for (ServiceInfo service : services) {
                sb.append(service == null ? "***" : service.name).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 将签名数组格式化为字符串.
     */
    public static String joinSignatures(Signature[] signatures) {
        StringBuilder sb = new StringBuilder();
        if (signatures != null && signatures.length > 0) {
            for (Signature signature : signatures) {
                // Each signature is shown by its toString form, with *** for null entries.
                sb.append(signature == null ? "***" : signature.toString()).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        return "--";
    }

    /**
     * 将元素合并为字符串,每个元素一行
     */
    public static String joinStrings(String[] array) {
        StringBuilder sb = new StringBuilder();
        if (array != null && array.length > 0) {
            for (String s : array) {
                // Null strings are appended as the text null, as StringBuilder.append does; unlike
                // the other joins there is no *** substitute.
                sb.append(s).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "--";
    }

    /**
     * 计算并返回数组元素的差集
     */
    public static <T> List<T> difference(T[] array1, T[] array2) {
        // With nothing to subtract, returns a modifiable copy of array1.
        if (array2 == null || array2.length < 1) {
            return new ArrayList<>(Arrays.asList(array1));
        }
        // An empty first array gives null rather than an empty list; buildDiffInfo treats it as
        // empty through isNotEmpty.
        if (array1 == null || array1.length < 1) return null;

        List<T> list1 = new ArrayList<>(Arrays.asList(array1));
        List<T> list2 = new ArrayList<>(Arrays.asList(array2));
        // removeAll drops every element equal to any element of array2, duplicates included: [a,
        // a, b] minus [a] gives [b].
        list1.removeAll(list2);
        return list1;
    }

    /**
     * 检查是否已经安装了指定的程序包
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks only for basic package data; the NameNotFoundException alone marks the
            // package as absent.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isDebugCertificate(String certInfo) {
        // The subject is split on commas into key=value pairs; a part with no equals sign or with
        // more than one is not recorded, and a later duplicate key overwrites an earlier one.
        String[] infos = certInfo.split(",");
        Map<String, String> values = new HashMap<>();

        for (String info : infos) {
            if (info == null) continue;
            String[] keyVal = info.trim().split("=");
            if (keyVal.length == 2) {
                values.put(keyVal[0], keyVal[1]);
            }
        }

        // All three of CN=Android Debug, O=Android and C=US must match, the subject of the SDK's
        // default debug key; other attributes such as OU are ignored.
        return ("Android Debug".equals(values.get("CN")))
                && ("Android".equals(values.get("O")))
                && ("US".equals(values.get("C")));
    }

    public static boolean containsObject(Object[] array, Object object) {
        if (array == null || array.length < 1) return false;

        for (Object element : array) {
            // Null elements are skipped, so a null object is never reported as contained.
            if (element == null) continue;

            if (element.equals(object)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 打开AndroidManifest.xml文件
     */
    private static XmlResourceParser openManifestParser(File apkFile) throws IOException {
        Object assets = createAssetManager();
        if (assets == null) return null;

        // The cookie from addAssetPath selects the added archive when its compiled
        // AndroidManifest.xml is opened.
        int cookie = addAssetPath(apkFile, assets);
        // The caller owns the returned parser and must close it, as getMinSdkVersion does in its
        // finally block.
        return ((AssetManager) assets).openXmlResourceParser(cookie, "AndroidManifest.xml");
    }

    private static SparseArray<String> createApiLevelNames() {
        SparseArray<String> levelNames = new SparseArray<>();

        levelNames.put(8, "Froyo (API Level 8)");
        levelNames.put(9, "2.3 Gingerbread (API Level 9)");
        levelNames.put(10, "2.3.3 Gingerbread (API Level 10)");
        levelNames.put(11, "3.0 Honeycomb (API Level 11)");
        levelNames.put(12, "3.1 Honeycomb (API Level 12)");
        levelNames.put(13, "3.2 Honeycomb (API Level 13)");
        levelNames.put(14, "4.0 Ice Cream Sandwich (API Level 14)");
        levelNames.put(15, "4.0.3 Ice Cream Sandwich (API Level 15)");
        levelNames.put(16, "4.1 Jelly Bean (API Level 16)");
        levelNames.put(17, "4.2 Jelly Bean (API Level 17)");
        levelNames.put(18, "4.3 Jelly Bean (API Level 18)");
        levelNames.put(19, "4.4 Kitkat (API Level 19)");
        levelNames.put(20, "4.4W Kitkat (API Level 20)");
        levelNames.put(21, "5.0 Lollipop (API Level 21)");
        levelNames.put(22, "5.1 Lollipop (API Level 22)");
        levelNames.put(23, "6.0 Marshmallow (API Level 23)");
        levelNames.put(24, "7.0 Nougat (API Level 24)");
        levelNames.put(25, "7.1 Nougat (API Level 25)");
        levelNames.put(26, "8.0 Oreo (API Level 26)");
        levelNames.put(27, "8.1 Oreo (API Level 27)");
        levelNames.put(28, "Android P (API Level 28)");

        return levelNames;
    }

    /**
     * 获得apk的 build-type 信息 "Deb" 或 "Rel"
     *
     * @param buildType 1 == debug / 10 == release
     */
    public static String getBuildTypeName(int buildType) {
        // Codes match verifySignatures: 1 for a debug certificate, 10 otherwise, and 0 or any
        // other value shows as Ukn.
        switch (buildType) {
            case 1:
                return "Deb";
            case 10:
                return "Rel";
            default:
                return "Ukn";
        }
    }

    public static InstrumentationInfo[] sortInstrumentations(InstrumentationInfo[] instrumentations) {
        // Sorts in place and returns the same array; an entry or name that is null compares equal
        // to everything.
        if (instrumentations == null) return null;

        // Sort instrumentations by their name
        Arrays.sort(instrumentations,
                new Comparator<InstrumentationInfo>() {
                    public int compareByName(InstrumentationInfo info1, InstrumentationInfo info2) {
                        if (info1 == null || info1.name == null) return 0;
                        if (info2 == null || info2.name == null) return 0;
                        return info1.name.compareTo(info2.name);
                    }

                    @Override
                    public int compare(InstrumentationInfo info1, InstrumentationInfo info2) {
                        return compareByName(info1, info2);
                    }
                }
        );

        return instrumentations;
    }

    /**
     * 提取活动名称数组
     */
    public static String[] getActivityNames(ActivityInfo[] activities) {
        // Null or empty input gives null, not an empty array; each element's name is copied by
        // position.
        if (activities == null || activities.length <= 0) return null;

        String[] names = new String[activities.length];
        for (int index = 0; index < activities.length; index++) {
            names[index] = activities[index].name;
        }

        return names;
    }

    public static String[] getProviderNames(ProviderInfo[] providers) {
        // Null or empty input gives null; names are copied by position, like getActivityNames.
        if (providers == null || providers.length <= 0) return null;

        String[] names = new String[providers.length];
        for (int index = 0; index < providers.length; index++) {
            names[index] = providers[index].name;
        }

        return names;
    }

    public static String[] getServiceNames(ServiceInfo[] services) {
        // Null or empty input gives null; names are copied by position, like getActivityNames.
        if (services == null || services.length <= 0) return null;

        String[] names = new String[services.length];
        for (int index = 0; index < services.length; index++) {
            names[index] = services[index].name;
        }

        return names;
    }

    public static String[] getSignatureStrings(Signature[] signatures) {
        if (signatures == null || signatures.length <= 0) return null;

        String[] sigs = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            // Each signature's toString form is copied by position; null or empty input gives
            // null.
            sigs[index] = signatures[index].toString();
        }

        return sigs;
    }

    public static String[] sortStrings(String[] values) {
        if (values == null) return null;
        // Sorts in place in natural String order and returns the same array.
        Arrays.sort(values);
        return values;
    }

    public static ActivityInfo[] sortActivities(ActivityInfo[] activities) {
        // Sorts in place by name and returns the same array; an entry or name that is null
        // compares equal to everything.
        if (activities == null) return null;
        Arrays.sort(activities, new Comparator<ActivityInfo>() {
            public int compareByName(ActivityInfo info1, ActivityInfo info2) {
                if (info1 == null || info1.name == null) return 0;
                if (info2 == null || info2.name == null) return 0;
                return info1.name.compareTo(info2.name);
            }

            @Override
            public int compare(ActivityInfo info1, ActivityInfo info2) {
                return compareByName(info1, info2);
            }
        });

        return activities;
    }

    public static ProviderInfo[] sortProviders(ProviderInfo[] providers) {
        // Sorts in place by name; an entry or name that is null compares equal to everything.
        if (providers == null) return null;
        Arrays.sort(providers, new Comparator<ProviderInfo>() {
            public int compareByName(ProviderInfo info1, ProviderInfo info2) {
                if (info1 == null || info1.name == null) return 0;
                if (info2 == null || info2.name == null) return 0;
                return info1.name.compareTo(info2.name);
            }

            @Override
            public int compare(ProviderInfo info1, ProviderInfo info2) {
                return compareByName(info1, info2);
            }
        });

        return providers;
    }

    public static ServiceInfo[] sortServices(ServiceInfo[] services) {
        // Sorts in place by name; an entry or name that is null compares equal to everything.
        if (services == null) return null;
        Arrays.sort(services, new Comparator<ServiceInfo>() {
            public int compareByName(ServiceInfo info1, ServiceInfo info2) {
                if (info1 == null || info1.name == null) return 0;
                if (info2 == null || info2.name == null) return 0;
                return info1.name.compareTo(info2.name);
            }

            @Override
            public int compare(ServiceInfo info1, ServiceInfo info2) {
                return compareByName(info1, info2);
            }
        });

        return services;
    }

}
