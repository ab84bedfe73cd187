/*
 * Robolectric tests that drive the detail screen for an installed package and for an APK file,
 * then check the intents it starts, its toasts, dialogs, clipboard and broadcasts, and the text it
 * shows. Each test first sets up fake package-manager state with install, apkFile, handle or
 * launchable. It then calls open, which parcels the Intent and waits until loading ends, and only
 * then reads views or taps actions. popupRows opens the popup and idles the main looper so its
 * rows exist before choose taps one. The last few tests call FileHasher and ApkInfo directly on
 * the same fixtures.
 */
package com.soldanex.app.getapk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppDetailText;
import com.core.app.impl.apkinfo.ChangeSummary;
import com.core.app.impl.apkinfo.PackageSnapshot;
import com.core.app.impl.apkinfo.TaskState;
import com.core.app.impl.support.ApkDataHolder;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.FileHasher;
import com.core.app.impl.view.LinePopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application and package manager, so every test registers the
 * packages and handlers it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /** Self-signed certificates made with keytool: "CN=Android Debug,O=Android,C=US" and "CN=Example Release,O=Example,C=US". */
    static final Signature DEBUG = new Signature(Base64.decode("MIIBiDCCAS6gAwIBAgIJANebyzy8jN5OMAoGCCqGSM49BAMCMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNTIwMDcxMloYDzIxMjYxMTIxMjAwNzEyWjA3MQswCQYDVQQGEwJVUzEQMA4GA1UEChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJy+MMtTe1D343Ugpr2ih6WF7h1AUFUlDFWxgSyI4RhPFXzylUeSYQOJ6cJdREGyuIgu1BslkNnZP8nmakj4u6GjITAfMB0GA1UdDgQWBBReNIAC3Qdk/gZJDTskAwdbIaYY7jAKBggqhkjOPQQDAgNIADBFAiAn15iGvEYNOpIB9P5N4SrBPv/gwjjGMBnMdDclqZicXwIhAJOPtZTv73eUenJ3PaIamXS4w2w5S4EEgrVuGn3Poda6", Base64.DEFAULT));
    /**
     * apkFile gives this as the archive's only signer, so the APK shows the release build type
     * while the installed copy, signed with DEBUG, shows the debug one.
     */
    static final Signature RELEASE = new Signature(Base64.decode("MIIBizCCATGgAwIBAgIIZIEBIrerPIIwCgYIKoZIzj0EAwIwOTELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0V4YW1wbGUxGDAWBgNVBAMTD0V4YW1wbGUgUmVsZWFzZTAgFw0yNjEyMTUyMDA3MTZaGA8yMTI2MTEyMTIwMDcxNlowOTELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0V4YW1wbGUxGDAWBgNVBAMTD0V4YW1wbGUgUmVsZWFzZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMJJqnT2mQ3aO0qydQMI6D5FaO/0/VJkmwdnbH/h7iZpn8imfpct4a5g8/iUi4IcKso2XaNryd83NJTKxJZe0VWjITAfMB0GA1UdDgQWBBSy5NedSBgoAvmLJE9HF6iRE6pWXTAKBggqhkjOPQQDAgNIADBFAiBYgCCz7jrsYsaGompTJaB8QIDVLTV7YRgmo35SYRyT9gIhAIUVHcbs8+vaGN9kThna+tfpNcJz2wdmH6b9JvvLaOrP", Base64.DEFAULT));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every shadowOf(pm) change below is seen by the screen under test through this same
     * PackageManager.
     */
    private final PackageManager pm = app.getPackageManager();

    /** Installs org.example.foo, "Foo" 1.2 (12), with a 3 MB APK and one item in each list. */
    private PackageInfo install(boolean system) throws Exception {
        File apk = new File(app.getCacheDir(), "foo-installed.apk");
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 zero bytes, which the screen shows as 3.00MB and
        // which the zip test expects back as the entry size.
        Files.write(apk.toPath(), new byte[3 << 20]);
        // The permissions are given out of order on purpose, because the screen lists them sorted,
        // with CAMERA before INTERNET.
        PackageInfo info = info("1.2", 12, "android.permission.INTERNET", "android.permission.CAMERA");
        // The assertions format these times with the same pattern, so they hold in any time zone.
        info.firstInstallTime = 1500000000000L;
        info.lastUpdateTime = 1600000000000L;
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.hardware.camera";
        info.reqFeatures = new FeatureInfo[]{feature};
        info.instrumentation = new InstrumentationInfo[]{component(new InstrumentationInfo(), "t.Runner")};
        info.signatures = new Signature[]{DEBUG};
        info.applicationInfo.nonLocalizedLabel = "Foo";
        // The system flag decides whether Uninstall is offered.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // sourceDir points at the real file written above, so the size, send, save and zip paths
        // all read actual bytes.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.dataDir = "/data/data/org.example.foo";
        // The min and target SDK levels map to the API-level texts asserted in the first test.
        info.applicationInfo.minSdkVersion = 21;
        info.applicationInfo.targetSdkVersion = 28;
        shadowOf(pm).installPackage(info);
        // loadIcon's default under Robolectric is no bitmap, and only a bitmap icon can be saved.
        shadowOf(pm).setUnbadgedApplicationIcon("org.example.foo",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return info;
    }

    /**
     * Builds the parts that the installed package and the archive share. Both have the same
     * package and the same components, so a compare shows no component changes. The activities are
     * given as b.Main then a.Other to check that the screen sorts them.
     */
    private static PackageInfo info(String versionName, int versionCode, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.foo";
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.requestedPermissions = permissions;
        info.activities = new ActivityInfo[]{component(new ActivityInfo(), "b.Main"), component(new ActivityInfo(), "a.Other")};
        info.receivers = new ActivityInfo[]{component(new ActivityInfo(), "r.Boot")};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), "s.Sync")};
        info.providers = new ProviderInfo[]{component(new ProviderInfo(), "p.Files")};
        // A fresh ApplicationInfo that callers then fill with flags, paths and SDK levels.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    /**
     * Generic, so each array initialiser keeps its own component type.
     */
    private static <T extends PackageItemInfo> T component(T c, String name) {
        c.packageName = "org.example.foo";
        c.name = name;
        return c;
    }

    /**
     * An APK file of org.example.foo 1.3 (13): the bytes are the build's own APK. Robolectric parses
     * an archive only without GET_SIGNATURES (it cannot read the signature blocks), and the app asks
     * for signatures, so the archive's PackageInfo is registered for the file's path.
     */
    private File apkFile() throws Exception {
        // The file name foo.apk becomes the screen's title, and its base name foo is offered by
        // copy and rename.
        File apk = new File(Environment.getExternalStorageDirectory(), "foo.apk");
        // Files.copy without options throws if foo.apk already exists, so a test may call apkFile
        // at most once.
        Files.copy(new File(app.getApplicationInfo().sourceDir).toPath(), apk.toPath());
        // Compared with the installed INTERNET and CAMERA, this keeps INTERNET, adds NFC and drops
        // CAMERA, which gives the [+1][-1] diff.
        PackageInfo info = info("1.3", 13, "android.permission.INTERNET", "android.permission.NFC");
        info.signatures = new Signature[]{RELEASE};
        // The min SDK of 19 differs from the installed 21, so the snapshot check can tell that the
        // APK's own value was passed on.
        info.applicationInfo.minSdkVersion = 19;
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    /** Starts the detail screen as the app does; the Intent is parcelled as a device would. */
    private DetailActivity open(int id, String subtitle, int weight, boolean system) throws Exception {
        // Tests pass id 0 with a package name as subtitle, and id 10 with an APK file path as
        // subtitle.
        TaskState state = new TaskState();
        state.setId(id);
        state.setSubtitle(subtitle);
        state.setWeight(weight);
        state.setSystemApp(system);
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getDetailClass());
        // The extra key must match the one the screen reads, or it shows the invalid-data toast
        // and finishes.
        intent.putExtra("com.core.app.impl.intent.app_data_temp", state);
        // Parcelling sends TaskState through its Parcelable code, as a real start would.
        final DetailActivity detail = Screens.start(parcelled(intent));
        // The screen loads its data in the background and hides layout_loading when it is done, so
        // no field is read before that.
        Screens.waitFor(() -> detail.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        return detail;
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read back, or createFromParcel starts past the
        // written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the TaskState extra could not be unparcelled when the screen
        // reads it.
        copy.setExtrasClassLoader(TaskState.class.getClassLoader());
        return copy;
    }

    private DetailActivity installed() throws Exception {
        install(false);
        return open(0, "org.example.foo", 0, false);
    }

    private DetailActivity apk(int weight) throws Exception {
        return open(10, apkFile().getPath(), weight, false);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what was posted in that time; tests pass
        // 400 for the popup's delayed show and hide, and 0 to deliver posted broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Quick buttons by position: for an installed app 0 saves, 1 sends, 2 opens system info and 3
     * uninstalls; for an APK with an installed copy, 0 compares.
     */
    private static View quick(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.lo_quick_action)).getChildAt(index);
    }

    /** Opens the action popup and returns its rows (the popup is the root layout's last child). */
    private static List<TextView> popupRows(Activity activity) {
        // The fab toggles the popup, so a popup that is already open is closed by this click.
        activity.findViewById(R.id.fab_action).performClick();
        idle(400);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The popup is added as the root layout's last child, and the assertion makes sure no
        // other view was taken for it.
        View popup = root.getChildAt(root.getChildCount() - 1);
        assertTrue(popup instanceof LinePopupWindow);
        // texts walks depth-first, so the rows come back in on-screen order.
        return texts(popup, new ArrayList<>());
    }

    /**
     * Leaves the popup open, so a test that needs it closed clicks the fab again.
     */
    private static List<String> popup(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (TextView row : popupRows(activity)) {
            titles.add(row.getText().toString());
        }
        return titles;
    }

    /** Taps the popup row with this title. */
    private static void choose(Activity activity, int title) {
        for (TextView row : popupRows(activity)) {
            // Titles are compared through getString, so the tests follow the string resources
            // rather than hard-coded text.
            if (row.getText().toString().equals(activity.getString(title))) {
                row.performClick();
                idle(400);
                return;
            }
        }
        // A missing or hidden action fails the test here instead of the test passing without a
        // tap.
        throw new AssertionError("no row " + activity.getString(title));
    }

    private static List<TextView> texts(View view, List<TextView> out) {
        // Buttons are TextViews too, so they are collected; other leaf views are skipped.
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Lets an activity take the action with data of this type, or this scheme when it ends in ':'. */
    private void handle(String action, String typeOrScheme) throws Exception {
        // Building the class name from the action and the type gives each handled pair its own
        // fake activity, so several handle calls don't clash.
        ComponentName handler = new ComponentName("org.example.handler", action + typeOrScheme);
        shadowOf(pm).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // "market:" becomes the data scheme market, while "application/zip" is a MIME type;
        // without a matching handler the screen shows its no-app toast.
        if (typeOrScheme.endsWith(":")) {
            filter.addDataScheme(typeOrScheme.substring(0, typeOrScheme.length() - 1));
        } else {
            filter.addDataType(typeOrScheme);
        }
        shadowOf(pm).addIntentFilterForActivity(handler, filter);
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity; peekNextStartedActivity only looks.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String message(android.app.Dialog dialog) {
        // android.R.id.message is the text view that AlertDialog puts its message in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheDetailsOfAnInstalledAppAndOfAnApkFile() throws Exception {
        DetailActivity d = installed();
        assertEquals("Foo", Screens.text(d, R.id.tv_app_detail_name));
        assertEquals("org.example.foo", Screens.text(d, R.id.tv_app_detail_package_name));
        // The size comes from the 3,145,728-byte file, and the debug signer's build-type name goes
        // on a second line.
        assertEquals("Version 1.2 (12) · 3.00MB\nDeb", Screens.text(d, R.id.tv_app_detail_version_code_name));
        // This is the pattern the screen uses, so both sides format the same millisecond value.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");
        assertEquals(format.format(1500000000000L), Screens.text(d, R.id.tv_app_detail_installed_time));
        assertEquals(format.format(1600000000000L), Screens.text(d, R.id.tv_app_detail_updated_time));
        assertEquals("5.0 Lollipop (API Level 21)", Screens.text(d, R.id.tv_app_detail_min_sdk));
        assertEquals("Android P (API Level 28)", Screens.text(d, R.id.tv_app_detail_target_sdk));
        assertTrue(Screens.text(d, R.id.tv_app_detail_source_path).endsWith("/foo-installed.apk"));
        assertEquals("/data/data/org.example.foo", Screens.text(d, R.id.tv_app_detail_data_path));
        assertEquals("Permissions (2)", Screens.text(d, R.id.tv_permission_static));
        assertEquals("android.permission.CAMERA\nandroid.permission.INTERNET", Screens.text(d, R.id.tv_app_detail_permission));
        assertEquals("Activities (2)", Screens.text(d, R.id.tv_activity_static));
        assertEquals("a.Other\nb.Main", Screens.text(d, R.id.tv_app_detail_activity));
        assertEquals("Receivers (1)", Screens.text(d, R.id.tv_receiver_static));
        assertEquals("r.Boot", Screens.text(d, R.id.tv_app_detail_broadcast));
        assertEquals("Services (1)", Screens.text(d, R.id.tv_service_static));
        assertEquals("s.Sync", Screens.text(d, R.id.tv_app_detail_service));
        assertEquals("Providers (1)", Screens.text(d, R.id.tv_provider_static));
        assertEquals("p.Files", Screens.text(d, R.id.tv_app_detail_provider));
        assertEquals("android.hardware.camera", Screens.text(d, R.id.tv_app_detail_feature));
        assertEquals("t.Runner", Screens.text(d, R.id.tv_app_detail_instrumentation));
        // Only the end is checked, because the subject lines of DEBUG come after other signature
        // text.
        assertTrue(Screens.text(d, R.id.tv_app_detail_signature).endsWith("\nCN=Android Debug\nO=Android\nC=US"));

        // A second screen in the same test, this time for the file; the archive has no label, so
        // its file name is shown as the title.
        DetailActivity a = apk(0);
        assertEquals("foo.apk", Screens.text(a, R.id.tv_app_detail_name));
        assertEquals("org.example.foo", Screens.text(a, R.id.tv_app_detail_package_name));
        assertTrue(Screens.text(a, R.id.tv_app_detail_version_code_name).startsWith("Version 1.3 (13) · "));
        // RELEASE signs the archive, so the build type reads Rel.
        assertTrue(Screens.text(a, R.id.tv_app_detail_version_code_name).endsWith("\nRel"));
        assertEquals("android.permission.INTERNET\nandroid.permission.NFC", Screens.text(a, R.id.tv_app_detail_permission));
    }

    @Test
    public void withoutDataItClosesAndForAGoneAppOrFileItSaysSo() throws Exception {
        // No TaskState extra at all: the screen shows a toast and finishes without loading.
        Activity bare = Screens.start(new Intent(app, ((CoreApplication) app).getRegistry().getDetailClass()));
        assertEquals("Invalid app data", ShadowToast.getTextOfLatestToast());
        assertTrue(bare.isFinishing());

        // The package name is not registered, so loading ends with a dialog, and its positive
        // button closes the screen.
        DetailActivity gone = open(0, "org.example.gone", 0, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app is no longer installed.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish runs from a posted click, so the looper must run before the check.
        idle(0);
        assertTrue(gone.isFinishing());

        // A path to a file that was never written gives the file-specific message instead of the
        // app one.
        open(10, new File(Environment.getExternalStorageDirectory(), "gone.apk").getPath(), 0, false);
        assertEquals("This APK file no longer exists.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void offersTheActionsOfEachKindAndBackClosesThePopupFirst() throws Exception {
        DetailActivity d = installed();
        assertEquals("[Save as, Zip and save as, Send, Zip and send, Extract app icon, Copy app info, Open in Play Store, "
                + "Copy Play Store link, Create shortcut, Open data folder, Open external data folder, Open system app info, "
                + "Find similar apps, Uninstall]", popup(d).toString());
        // Four quick buttons: save, send, system info and uninstall, as the tests that use quick
        // expect.
        assertEquals(4, ((ViewGroup) d.findViewById(R.id.lo_quick_action)).getChildCount());
        // With the popup open, back only closes it.
        d.onBackPressed();
        idle(400);
        assertFalse(d.isFinishing());
        // popup clicks the fab again, so the popup is open once more after this call.
        assertTrue(popup(d).size() > 0);
        // The popup is closed first so that the next back finishes the screen.
        d.findViewById(R.id.fab_action).performClick();
        idle(400);
        d.onBackPressed();
        assertTrue(d.isFinishing());

        // Registers the same package again, now as a system app, and opens a new screen for it.
        install(true);
        assertFalse(popup(open(0, "org.example.foo", 0, true)).contains("Uninstall"));

        // The package is still registered from the lines above, so the APK screen offers Compare
        // with installed.
        DetailActivity a = apk(1);
        assertEquals("[Install, Compare with installed, Send, Zip and send, Extract app icon, Copy app info, Move, Copy, "
                + "Rename, Delete, Show in file manager, Open in Play Store, Copy Play Store link]", popup(a).toString());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.lo_quick_action)).getChildCount());
        // ib_back behaves like back: the first click closes the popup that popup(a) left open, and
        // the second finishes.
        a.findViewById(R.id.ib_back).performClick();
        idle(400);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ib_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void savesThroughTheFileSaver() throws Exception {
        DetailActivity d = installed();
        quick(d, 0).performClick();
        Intent save = started(d);
        assertEquals(FileSaverDialog.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getStringExtra("com.core.myapk.ada.apkpi").endsWith("/foo-installed.apk"));
        // The suggested name joins the label, the versionCode and the versionName with dashes:
        // Foo-12-1.2.
        assertEquals("Foo-12-1.2", save.getStringExtra("com.core.app.impl.intent.data.name"));
        assertFalse(save.getBooleanExtra("com.core.app.impl.intent.data.zip", true));
        assertFalse(save.getBooleanExtra("com.core.app.impl.intent.data.dac", true));

        // The zip variant starts the same saver, with only the zip flag set to true.
        choose(d, R.string.common_text_zip_and_save_as);
        assertTrue(started(d).getBooleanExtra("com.core.app.impl.intent.data.zip", false));
    }

    @Test
    public void copiesOrMovesAnApkFileThroughTheFileSaver() throws Exception {
        DetailActivity a = apk(0);
        choose(a, R.string.copy);
        Intent copy = started(a);
        assertEquals(FileSaverDialog.class.getName(), copy.getComponent().getClassName());
        // An APK file's own path is passed as the source.
        assertEquals(apkPath(), copy.getStringExtra("com.core.myapk.ada.apkpi"));
        assertEquals("foo", copy.getStringExtra("com.core.app.impl.intent.data.name"));
        assertFalse(copy.getBooleanExtra("com.core.app.impl.intent.data.dac", true));

        choose(a, R.string.move);
        // Move differs from copy only in this flag.
        assertTrue(started(a).getBooleanExtra("com.core.app.impl.intent.data.dac", false));
        // After a move the saver deletes the source and tells the screens so.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("intent.action.myapk.apk_item_updated")
                .putExtra("apk_item_updated.type", 5));
        // LocalBroadcastManager delivers through the main looper, so it must run before the finish
        // is checked.
        idle(0);
        assertTrue(a.isFinishing());
    }

    private String apkPath() {
        return new File(Environment.getExternalStorageDirectory(), "foo.apk").getPath();
    }

    @Test
    public void sendsTheApkOrAZipOfIt() throws Exception {
        // Both types are registered because plain send and zip-and-send resolve different MIME
        // types.
        handle(Intent.ACTION_SEND, "application/vnd.android.package-archive");
        handle(Intent.ACTION_SEND, "application/zip");
        DetailActivity d = installed();
        quick(d, 1).performClick();
        Intent send = started(d);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared by content URI, not by its file path.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/foo-installed.apk"));

        choose(d, R.string.common_text_zip_and_send);
        // The zip is built in the background, so the test waits until a start is queued before
        // reading it.
        Screens.waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        stream = started(d).getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is named after the label and written under externalCacheDir/temp.
        assertTrue(stream.getPath().endsWith("/temp/Foo.zip"));
        try (ZipFile zip = new ZipFile(new File(d.getExternalCacheDir(), "temp/Foo.zip"))) {
            // The entry keeps the full 3,145,728 bytes of the installed APK, under the label plus
            // .apk.
            assertEquals(3 << 20, zip.getEntry("Foo.apk").getSize());
        }
    }

    @Test
    public void extractsTheIconAfterAskingForStorage() throws Exception {
        DetailActivity d = installed();
        choose(d, R.string.extract_app_icon);
        // Without the permission the first tap only asks for it and writes no file.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        File icon = new File(Environment.getExternalStorageDirectory(), "AppIcons/org.example.foo.png");
        assertFalse(icon.exists());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The request code must be the one the screen uses for the icon request, or the grant is
        // ignored and nothing is saved.
        d.onRequestPermissionsResult(199, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The icon is written in the background, and the toast comes only after the write.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Icon saved to the AppIcons folder", ShadowToast.getTextOfLatestToast());
        assertTrue(icon.length() > 0);
    }

    @Test
    public void copiesTheAppInfoOrTheStoreLink() throws Exception {
        DetailActivity d = installed();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        choose(d, R.string.copy_play_store_link);
        assertEquals("https://play.google.com/store/apps/details?id=org.example.foo", clipboard.getPrimaryClip().getItemAt(0).getText());
        choose(d, R.string.copy_app_info);
        String info = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // In the copied text the build type joins the version line with a bullet instead of going
        // on a line of its own.
        assertTrue(info, info.startsWith("App name\nFoo\nPackage name\norg.example.foo\nVersion 1.2 (12) · 3.00MB ● Deb\n"));
    }

    @Test
    public void opensTheStorePageOrSearchesSimilarApps() throws Exception {
        DetailActivity d = installed();
        choose(d, R.string.open_play_store);
        // With no market handler registered, the screen shows a toast instead of starting
        // anything.
        assertEquals("No app found to handle this action", ShadowToast.getTextOfLatestToast());
        handle(Intent.ACTION_VIEW, "market:");
        choose(d, R.string.open_play_store);
        assertEquals("market://details?id=org.example.foo", started(d).getDataString());
        choose(d, R.string.common_text_similar_app);
        // The similar-apps search queries by label, not by package name.
        assertEquals("market://search?q=Foo", started(d).getDataString());
    }

    @Test
    public void createsALauncherShortcut() throws Exception {
        // launchable must come before install, which keeps the filters it added.
        launchable();
        DetailActivity d = installed();
        choose(d, R.string.create_shortcut);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The shortcut is sent as a broadcast, and it is the last one the app sent.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Foo", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("b.Main", launch.getComponent().getClassName());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals("Shortcut for Foo created", ShadowToast.getTextOfLatestToast());

        // Without the launcher filter the package has no launch activity, so the screen shows a
        // toast instead of sending a shortcut.
        shadowOf(pm).clearIntentFilterForActivity(new ComponentName("org.example.foo", "b.Main"));
        choose(d, R.string.create_shortcut);
        assertEquals("This app has no launcher screen; no shortcut created", ShadowToast.getTextOfLatestToast());
    }

    /** Gives org.example.foo a launcher activity; called before install, which keeps its filters. */
    private void launchable() {
        // b.Main gets a MAIN and LAUNCHER filter, so the package resolves a launch intent to it.
        ComponentName main = new ComponentName("org.example.foo", "b.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void opensTheDataFoldersAndTheApksFolder() throws Exception {
        handle(Intent.ACTION_VIEW, "resource/folder");
        DetailActivity d = installed();
        choose(d, R.string.open_internal_data_path);
        assertEquals("/data/data/org.example.foo", started(d).getDataString());
        choose(d, R.string.open_external_data_path);
        // The external data folder is found by going two levels up from this app's own external
        // cache dir and adding the target package name.
        assertEquals(new File(d.getExternalCacheDir().getParentFile().getParentFile(), "org.example.foo").getPath(),
                started(d).getDataString());

        DetailActivity a = apk(0);
        choose(a, R.string.show_in_explorer);
        // For an APK, the file manager opens the folder that holds the file.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), started(a).getDataString());
    }

    @Test
    public void opensTheSystemAppInfo() throws Exception {
        handle(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:");
        DetailActivity d = installed();
        quick(d, 2).performClick();
        Intent settings = started(d);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.example.foo", settings.getDataString());
    }

    @Test
    public void uninstallsThenClosesWithThePackageAsResult() throws Exception {
        handle(Intent.ACTION_DELETE, "package:");
        DetailActivity d = installed();
        // Quick button 3 starts the system uninstall for the package.
        quick(d, 3).performClick();
        Intent delete = started(d);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.foo", delete.getDataString());

        // A removal of another package is ignored.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.other")));
        idle(0);
        assertFalse(d.isFinishing());
        // An update replaces the app, which stays installed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.foo"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle(0);
        assertFalse(d.isFinishing());
        // Only a real removal of this package finishes the screen, with RESULT_OK and the package
        // name as the result.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.foo")));
        idle(0);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("org.example.foo", shadowOf(d).getResultIntent().getStringExtra("com.core.app.impl.intent.data.pkg_name"));
    }

    @Test
    public void theHeaderIconLaunchesTheAppOrInstallsTheApk() throws Exception {
        launchable();
        DetailActivity d = installed();
        // With the launcher filter from launchable, the header icon starts b.Main.
        d.findViewById(R.id.img_app_detail_icon_header).performClick();
        assertEquals("b.Main", started(d).getComponent().getClassName());

        handle(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        DetailActivity a = apk(0);
        a.findViewById(R.id.img_app_detail_icon_header).performClick();
        Intent install = started(a);
        // For an APK, the header icon opens the file for install by its package-archive type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/foo.apk"));
    }

    @Test
    public void comparesAnApkWithTheInstalledVersion() throws Exception {
        install(false);
        DetailActivity a = apk(1);
        quick(a, 0).performClick();
        Intent compare = started(a);
        assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
        // The APK's details reach the compare screen each under its own name.
        PackageSnapshot snapshot = ApkDataHolder.getInstance().getApkDataItem();
        assertEquals("org.example.foo 1.3 " + apkPath() + " 19", snapshot.getPackageName() + " "
                + snapshot.getVersionName() + " " + snapshot.getSourceDir() + " " + snapshot.getMinSdk());
        CompareActivity c = Screens.start(compare);
        assertEquals("foo.apk\norg.example.foo", Screens.text(c, R.id.tv_compare_name));
        assertTrue(Screens.text(c, R.id.tv_apk_version).startsWith("Version 1.3 (13) · "));
        // 13 against the installed 12 is shown as a newer version.
        assertTrue(Screens.text(c, R.id.tv_apk_version).endsWith(" ● Newer version"));
        assertEquals("Installed: Version 1.2 (12) · 3.00MB", Screens.text(c, R.id.tv_installed_version));
        ViewGroup content = c.findViewById(R.id.lo_compare_content);
        // Child 3 is the permissions header and child 4 its list: INTERNET kept, NFC added, CAMERA
        // removed.
        assertEquals("Permissions (2) [+1][-1]", ((TextView) content.getChildAt(3)).getText().toString());
        assertEquals("android.permission.INTERNET\nandroid.permission.NFC\nandroid.permission.CAMERA",
                ((TextView) content.getChildAt(4)).getText().toString());
        // With no changes the header keeps a trailing space and no counts.
        assertEquals("Activities (2) ", ((TextView) content.getChildAt(5)).getText().toString());

        // After the package is removed, the same Intent compares against nothing, so both
        // permissions count as added.
        shadowOf(pm).deletePackage("org.example.foo");
        c = Screens.start(compare);
        assertEquals("Not installed", Screens.text(c, R.id.tv_installed_version));
        assertEquals("Permissions (2) [+2]", ((TextView) ((ViewGroup) c.findViewById(R.id.lo_compare_content)).getChildAt(3)).getText().toString());
    }

    @Test
    public void renamesAnApkFile() throws Exception {
        // The first entry of updates is expected to be the rename's update broadcast.
        List<Intent> updates = Screens.apkItemUpdates(app);
        DetailActivity a = apk(0);
        choose(a, R.string.rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_content);
        assertEquals("foo", name.getText().toString());
        // An empty name is refused, and the file stays where it was.
        name.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(new File(apkPath()).exists());

        // A name that another file in the folder has leaves both files and the screen as they are.
        File other = new File(Environment.getExternalStorageDirectory(), "other.apk");
        Files.write(other.toPath(), new byte[3000]);
        long size = new File(apkPath()).length();
        choose(a, R.string.rename);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("other");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clash is detected in the background behind a progress dialog, so the checks wait for
        // it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.waitFor(() -> !progress.isShowing());
        assertEquals(3000, other.length());
        assertEquals(size, new File(apkPath()).length());
        assertEquals("foo.apk", Screens.text(a, R.id.tv_app_detail_name));
        assertEquals(apkPath(), Screens.text(a, R.id.tv_app_detail_source_path));

        choose(a, R.string.rename);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("bar");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File bar = new File(Environment.getExternalStorageDirectory(), "bar.apk");
        // The successful rename ends with the update broadcast, type 1, carrying the new name and
        // path.
        Screens.waitFor(() -> !updates.isEmpty());
        assertTrue(bar.exists());
        assertFalse(new File(apkPath()).exists());
        assertEquals("bar.apk", Screens.text(a, R.id.tv_app_detail_name));
        assertEquals(bar.getPath(), Screens.text(a, R.id.tv_app_detail_source_path));
        assertEquals(1, updates.get(0).getIntExtra("apk_item_updated.type", 0));
        assertEquals("bar.apk", updates.get(0).getStringExtra("apk_item_updated.name"));
        assertEquals(bar.getPath(), updates.get(0).getStringExtra("apk_item_updated.path"));
    }

    @Test
    public void deletesAnApkFileAfterConfirming() throws Exception {
        List<Intent> updates = Screens.apkItemUpdates(app);
        DetailActivity a = apk(0);
        choose(a, R.string.delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs in the background and then finishes the screen.
        Screens.waitFor(a::isFinishing);
        assertFalse(new File(apkPath()).exists());
        // The type-5 update with the deleted path arrives through the looper.
        idle(0);
        assertEquals(5, updates.get(0).getIntExtra("apk_item_updated.type", 0));
        assertEquals(apkPath(), updates.get(0).getStringExtra("apk_item_updated.path"));
    }

    @Test
    public void showsTheChecksumsOfTheApk() throws Exception {
        DetailActivity a = apk(0);
        a.findViewById(R.id.tv_checksum).performClick();
        // The result view is filled in the background, so the test waits for the first algorithm
        // name to appear.
        Screens.waitFor(() -> Screens.text(a, R.id.tv_checksum_result).startsWith("MD5"));
        byte[] bytes = Files.readAllBytes(new File(apkPath()).toPath());
        assertEquals("MD5\n" + hex("MD5", bytes) + "\nSHA-1\n" + hex("SHA-1", bytes) + "\nSHA-256\n" + hex("SHA-256", bytes),
                Screens.text(a, R.id.tv_checksum_result));
    }

    /**
     * %02x keeps leading zeros, so byte 0x05 gives "05" and each digest is two characters per
     * byte: 32 for MD5, 40 for SHA-1 and 64 for SHA-256.
     */
    static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void theCompareButtonGoesWithTheInstalledCopy() throws Exception {
        install(false);
        DetailActivity a = apk(1);
        // Removing the installed copy only drops the compare action: quick buttons go from 4 to 3,
        // and the file screen stays open.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.foo")));
        idle(0);
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.lo_quick_action)).getChildCount());
        assertFalse(popup(a).contains("Compare with installed"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void fileHasherGivesFullLengthDigestsAndDashesForWhatItCannotRead() throws Exception {
        // Content whose MD5, SHA-1 and SHA-256 all start with a zero digit.
        byte[] bytes = new byte[4];
        // The loop tries the big-endian 4-byte encodings of 0, 1, 2 and so on until all three
        // digests begin with a zero digit. With a 1 in 16 chance each, that takes about 4,096
        // tries on average, and the check shows that no leading zero is lost.
        for (int i = 0; !(hex("MD5", bytes).startsWith("0") && hex("SHA-1", bytes).startsWith("0")
                && hex("SHA-256", bytes).startsWith("0")); i++) {
            bytes = java.nio.ByteBuffer.allocate(4).putInt(i).array();
        }
        File file = new File(app.getCacheDir(), "zeros");
        Files.write(file.toPath(), bytes);
        assertEquals("MD5\n" + hex("MD5", bytes) + "\nSHA-1\n" + hex("SHA-1", bytes) + "\nSHA-256\n" + hex("SHA-256", bytes),
                FileHasher.getFileDigests(file, "MD5", "SHA-1", "SHA-256").toString());
        // An unknown algorithm gives "--" on its own line, while the other algorithms still get
        // their digests.
        assertEquals("SHA-1\n" + hex("SHA-1", bytes) + "\nNOPE\n--", FileHasher.getFileDigests(file, "SHA-1", "NOPE").toString());
        // A file that cannot be read gives only "--".
        assertEquals("--", FileHasher.getFileDigests(new File(app.getCacheDir(), "missing"), "MD5").toString());
    }

    @Test
    public void theBuildTypeComesFromTheSigners() throws Exception {
        AppDetailText info = new AppDetailText();
        // The return value and info.buildType agree, and extraInfo gets the signer's subject
        // lines.
        assertEquals(10, ApkInfo.verifySignatures(new Signature[]{RELEASE}, info));
        assertEquals(10, info.buildType);
        assertEquals("CN=Example Release\nO=Example\nC=US", info.extraInfo);
        // One debug signer makes it a debug build; signers after it are not read.
        assertEquals(1, ApkInfo.verifySignatures(new Signature[]{RELEASE, DEBUG, RELEASE}, info));
        assertEquals("CN=Example Release\nO=Example\nC=US***CN=Android Debug\nO=Android\nC=US", info.extraInfo);
        // A null array and a null info give 0 without writing anything.
        assertEquals(0, ApkInfo.verifySignatures(null, null));
        assertEquals("Deb Rel Ukn", ApkInfo.getBuildTypeName(1) + " " + ApkInfo.getBuildTypeName(10) + " " + ApkInfo.getBuildTypeName(0));

        // The type comes from the signatures registered for the archive; a path with nothing
        // registered gives 0.
        assertEquals(10, ApkInfo.getArchiveBuildType(app, apkFile().getPath()));
        assertEquals(0, ApkInfo.getArchiveBuildType(app, new File(app.getCacheDir(), "none.apk").getPath()));
    }

    @Test
    public void theDiffListsKeptThenAddedInGreenThenRemovedInRed() {
        // The summary lists the second array in its own order, then the entries only the first
        // array has: b, c, d and then a.
        ChangeSummary change = ApkInfo.buildDiffInfo(new String[]{"a", "b", "d"}, new String[]{"b", "c", "d"});
        assertEquals("b\nc\nd\na", change.getSummary().toString());
        assertEquals("[+1][-1]", change.buildHtmlSummary().toString());
        Spanned summary = (Spanned) change.getSummary();
        // The added entry has one colour, the removed entry another, and the kept entry has no
        // colour span.
        assertEquals(0xFF43A047, color(summary, "c"));
        assertEquals(0xFFE53935, color(summary, "a"));
        assertEquals(0, color(summary, "b"));

        // A null first array makes every entry count as added.
        change = ApkInfo.buildDiffInfo(null, new String[]{"x", "y"});
        assertEquals("x\ny", change.getSummary().toString());
        assertEquals("[+2]", change.buildHtmlSummary().toString());
        change = ApkInfo.buildDiffInfo(new String[]{"x"}, new String[]{"x"});
        assertEquals("x", change.getSummary().toString());
        // With no changes there is no count summary at all, only null.
        assertNull(change.buildHtmlSummary());
    }

    private static int color(Spanned text, String name) {
        // indexOf finds the first occurrence, so each name must occur once in the text; 0 means no
        // colour span there.
        int at = text.toString().indexOf(name);
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }
}
