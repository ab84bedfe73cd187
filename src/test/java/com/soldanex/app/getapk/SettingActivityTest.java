/*
 * Exercises the settings screen end to end under Robolectric. It covers opening the screen from
 * home, the feedback and about entries, and the scan-folder tree with its permission flow. It also
 * covers the theme picker, the backup-folder reset, the popup animation toggle, the promotion row,
 * the filename separator dialog and AppSettings persistence. AppSettings is a singleton whose
 * values are kept in the "st" shared preferences, and freshSettings clears and reloads them around
 * every test. Helpers open screens under the classes the app's registry names, find rows of the
 * folder dialog by their label, and read saved folders back through AppSettings.
 */
package com.soldanex.app.getapk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.TreeNode;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.util.MediaFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The registry that names the screen classes is reached through CoreApplication, so the tests
     * need the app's own application class to be the one running.
     */
    private final CoreApplication core = (CoreApplication) app;

    @Before
    @After
    public void freshSettings() {
        // AppSettings is static and outlives each test's application: back to the defaults before
        // and after each test, so that no test sees another's values.
        prefs().edit().clear().commit();
        // Clearing the file does not reset the singleton's fields, so loadPrefs reads the now
        // empty file back into them. commit writes synchronously, so the reload sees the cleared
        // file.
        AppSettings.getInstance().loadPrefs(app);
    }

    private SharedPreferences prefs() {
        // The tests read keys such as theme, bak_folder, popup_anim and fn_s_char straight from
        // this file to check what the screen stored.
        return app.getSharedPreferences("st", Context.MODE_PRIVATE);
    }

    /** Settings as the home screen's app icon starts it. */
    private ActivityController<SettingActivity> settings() {
        Class<SettingActivity> type = core.getRegistry().getSettingsClass();
        // The controller is returned rather than the activity, so tests can later drive its
        // lifecycle, for example pause it.
        return Robolectric.buildActivity(type, new Intent(app, type)).setup();
    }

    private SettingActivity open() {
        return settings().get();
    }

    /** Installs another app's activity that handles the action for the scheme. */
    private void installHandler(String action, String scheme) {
        // Each scheme gets its own package name; addActivityIfNotPresent avoids adding the same
        // component twice.
        ComponentName handler = new ComponentName("org.example." + scheme, "Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts only match filters with CATEGORY_DEFAULT, so without this line
        // the intent would still resolve to nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void homeIconOpensSettingsShowingTheThemeAndBackCloses() throws Exception {
        // Set before the home screen starts, so that settings reads theme 3 when it opens.
        AppSettings.getInstance().setTheme(3, app);
        Activity home = Screens.start(new Intent(app, core.getRegistry().getHomeClass()));
        home.findViewById(R.id.ib_app_icon).performClick();
        // The tap only records the intent; Screens.start builds the activity from it, which also
        // requires the intent to name its class.
        SettingActivity settings = Screens.start(shadowOf(home).getNextStartedActivity());

        assertEquals("Current theme: Red", Screens.text(settings, R.id.tv_current_theme));
        settings.findViewById(R.id.ib_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackWritesAMailToTheFeedbackAddress() {
        SettingActivity settings = open();
        settings.findViewById(R.id.tv_feedback).performClick();
        // With no mail handler installed, the tap toasts instead of starting anything.
        assertEquals("No app found to handle this action", ShadowToast.getTextOfLatestToast());

        installHandler(Intent.ACTION_SENDTO, "mailto");
        settings.findViewById(R.id.tv_feedback).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("GetAPK feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutShowsVersionAndPublisherThenGoesBack() throws Exception {
        SettingActivity settings = open();
        settings.findViewById(R.id.tv_about).performClick();
        Activity about = Screens.start(shadowOf(settings).getNextStartedActivity());

        assertEquals("Version 1.3.2", Screens.text(about, R.id.tv_version));
        assertEquals("Example Studio", Screens.text(about, R.id.tv_publisher));
        about.findViewById(R.id.ib_back).performClick();
        assertTrue(about.isFinishing());
    }

    /** The row of the folder dialog's list whose name reads label. */
    private static View folderRow(DialogFragment dialog, String label) {
        // Only laid-out children are searched, so a row scrolled away is not found; the error
        // lists what Screens.rows sees.
        RecyclerView list = dialog.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            // The null check skips rows that have no tv_name.
            if (name != null && name.getText().toString().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + Screens.rows(dialog.getView()));
    }

    private static CheckBox checkBox(DialogFragment dialog, String label) {
        return folderRow(dialog, label).findViewById(R.id.chk_box_selected);
    }

    /** Taps the scan-folders row and waits for the folder tree to list its roots. */
    private static DialogFragment folderTree(SettingActivity settings) throws Exception {
        settings.findViewById(R.id.lo_select_apk_folder).performClick();
        // The tap posts the dialog and one idle adds it. The second wait lets the load list at
        // least two roots: external storage and the external cache directory.
        Screens.waitFor(() -> true);
        final DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("MusicFolderDialog");
        Screens.waitFor(() -> Screens.rows(dialog.getView()).size() >= 2);
        return dialog;
    }

    /** Taps a folder's row and waits for its sub-folders. */
    private static void expand(final DialogFragment dialog, String label) throws Exception {
        // The row count is taken before the tap, so a larger count means the children were
        // inserted; a folder with no sub-folders would time out after ten seconds.
        final int rows = Screens.rows(dialog.getView()).size();
        folderRow(dialog, label).performClick();
        Screens.waitFor(() -> Screens.rows(dialog.getView()).size() > rows);
    }

    private List<String> savedFolders() {
        List<String> names = new ArrayList<>();
        // When nothing has been saved, loadList gives null (see the empty-choice test), and this
        // loop would throw.
        for (TreeNode node : AppSettings.getInstance().loadList(app)) {
            names.add(node.getName());
        }
        return names;
    }

    @Test
    public void scanFoldersAskForThePermissionThenKeepTheCheckedTree() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Gives the root two sub-folders, A and B, with A holding one more, so unchecking B leaves
        // the root only partly chosen.
        new File(root, "A/A1").mkdirs();
        new File(root, "B").mkdirs();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denied first, so the tap asks for the permission instead of opening the tree.
        shadowOf(app).denyPermissions(write);
        SettingActivity settings = open();
        settings.findViewById(R.id.lo_select_apk_folder).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(write[0], request.requestedPermissions[0]);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("MusicFolderDialog"));

        // The system answers the request with its code.
        shadowOf(app).grantPermissions(write);
        // The activity's own request code is handed back with a granted result; the shadow was
        // granted first, so the screen's own permission checks now pass as well.
        settings.onRequestPermissionsResult(request.requestCode, write, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.waitFor(() -> true);
        final DialogFragment tree = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("MusicFolderDialog");
        Screens.waitFor(() -> Screens.rows(tree.getView()).size() >= 2);
        // With nothing saved, the whole root starts checked, and its children follow when
        // expanded.
        assertTrue(checkBox(tree, root).isChecked());
        expand(tree, root);
        assertTrue(checkBox(tree, "A").isChecked() && checkBox(tree, "B").isChecked());
        // Unchecking B also clears the root, because the root is no longer wholly chosen, while A
        // keeps its check.
        checkBox(tree, "B").performClick();
        Screens.waitFor(() -> true);
        assertFalse(checkBox(tree, "B").isChecked() || checkBox(tree, root).isChecked());
        tree.getView().findViewById(R.id.ib_done).performClick();
        Screens.waitFor(() -> !tree.isAdded());
        // Robolectric's external cache dir is a second storage root, checked and saved as well.
        List<String> saved = savedFolders();
        // What is saved are the topmost fully checked folders: with B out, root is replaced by
        // root/A, and neither B nor root is stored.
        assertTrue(saved.toString(), saved.contains(root + "/A"));
        assertFalse(saved.toString(), saved.contains(root + "/B") || saved.contains(root));

        DialogFragment again = folderTree(settings);
        assertFalse(checkBox(again, root).isChecked());
        TextView rootName = folderRow(again, root).findViewById(R.id.tv_name);
        // When reopened, the partly chosen root shows unchecked but with its name underlined,
        // which the test reads from the paint flags.
        assertTrue((rootName.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        expand(again, root);
        assertTrue(checkBox(again, "A").isChecked());
        assertFalse(checkBox(again, "B").isChecked());
    }

    @Test
    public void folderTreeRefusesAnEmptyChoiceAndSavesOnlyTheTopmostChecked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(root, "A").mkdirs();
        DialogFragment tree = folderTree(open());
        String cacheRoot = app.getExternalCacheDir().getAbsolutePath();
        // Opening another folder before the first has loaded leaves the first free to open again.
        folderRow(tree, root).performClick();
        // Two expand taps in a row each start a background load. Waiting until the AsyncTask pool
        // has no active task makes sure both loads have ended before root is expanded again. The
        // cast holds because the platform's pool is a ThreadPoolExecutor.
        folderRow(tree, cacheRoot).performClick();
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Screens.waitFor(() -> loads.getActiveCount() == 0);
        Screens.waitFor(() -> true);
        expand(tree, root);
        checkBox(tree, root).performClick();
        // Unchecking both roots leaves nothing chosen; A, under root, is unchecked along with it.
        checkBox(tree, cacheRoot).performClick();
        Screens.waitFor(() -> true);
        assertFalse(checkBox(tree, "A").isChecked());
        View done = tree.getView().findViewById(R.id.ib_done);
        done.performClick();
        Screens.waitFor(() -> true);
        // Done with nothing checked keeps the dialog open and the button enabled, and stores no
        // list.
        assertTrue(tree.isAdded() && done.isEnabled());
        assertNull(AppSettings.getInstance().loadList(app));

        checkBox(tree, root).performClick();
        Screens.waitFor(() -> true);
        // Rechecking root checks its loaded children again.
        assertTrue(checkBox(tree, "A").isChecked());
        done.performClick();
        Screens.waitFor(() -> !tree.isAdded());
        List<String> saved = savedFolders();
        // Only root is stored, not root/A, because A lies inside a checked folder.
        assertTrue(saved.toString(), saved.contains(root));
        assertFalse(saved.toString(), saved.contains(root + "/A"));
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the colour itself rather than the id of a colour
        // resource.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static void pickColor(FragmentActivity activity, int swatch) throws Exception {
        activity.findViewById(R.id.lo_select_theme).performClick();
        Screens.waitFor(() -> true);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SelectColorDialog");
        // The picker's swatches live in its Dialog's views, not under getView, so they are looked
        // up there.
        picker.getDialog().findViewById(swatch).performClick();
        Screens.waitFor(() -> true);
        assertFalse(picker.isAdded());
    }

    @Test
    public void themePickIsKeptAndEveryOpenScreenTakesIt() throws Exception {
        Class<Activity> homeClass = core.getRegistry().getHomeClass();
        ActivityController<Activity> home = Robolectric.buildActivity(homeClass, new Intent(app, homeClass)).setup();
        ActivityController<SettingActivity> settings = settings();
        // Red is theme 3's colour; checking that home does not already use it makes the later
        // equality show a real change.
        int red = app.getResources().getColor(R.color.theme_color_3);
        assertFalse(red == primaryColor(home.get()));

        // The current theme only closes the picker.
        SettingActivity before = settings.get();
        // Theme 1 is current after freshSettings, so picking it only closes the picker, and the
        // controller still holds the same activity.
        pickColor(before, R.id.view_color_1);
        assertSame(before, settings.get());

        pickColor(before, R.id.view_color_3);
        // The pick is stored at once under "theme"; both screens that were open before the pick
        // now resolve red as their primary colour.
        assertEquals(3, prefs().getInt("theme", 1));
        assertEquals(red, primaryColor(home.get()));
        assertEquals(red, primaryColor(settings.get()));
        assertEquals("Current theme: Red", Screens.text(settings.get(), R.id.tv_current_theme));
    }

    @Test
    public void resetForgetsTheDefaultBackupFolder() throws Exception {
        AppSettings.getInstance().setBakFolder(app, "/sdcard/out");
        open().findViewById(R.id.tv_reset_bak_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the reset; the following idle lets it run before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
        assertFalse(prefs().contains("bak_folder"));
        // Both the stored key and the singleton's value are cleared.
        assertNull(AppSettings.getInstance().getBakFolder());
    }

    @Test
    public void popupAnimationToggleIsKeptWhenTheScreenPauses() {
        ActivityController<SettingActivity> settings = settings();
        assertEquals("Enabled", Screens.text(settings.get(), R.id.tv_popup_anim_status));
        settings.get().findViewById(R.id.lo_popup_menu).performClick();
        // The label changes at once, but the preference is written only when the screen pauses, so
        // until then the file still gives the default true.
        assertEquals("Disabled", Screens.text(settings.get(), R.id.tv_popup_anim_status));
        assertTrue(prefs().getBoolean("popup_anim", true));
        settings.pause();
        assertFalse(prefs().getBoolean("popup_anim", true));
    }

    @Test
    public void promoRowOpensTheStoreListingAndHidesWhenInstalled() {
        // The store handler is installed first so the tap can start the listing instead of
        // failing.
        installHandler(Intent.ACTION_VIEW, "market");
        SettingActivity settings = open();
        settings.findViewById(R.id.lo_my_apk).performClick();
        assertEquals("market://details?id=com.andatsoft.myapk.fwa",
                shadowOf(settings).getNextStartedActivity().getDataString());

        PackageInfo promo = new PackageInfo();
        promo.packageName = "com.andatsoft.myapk.fwa";
        shadowOf(app.getPackageManager()).installPackage(promo);
        // A fresh settings screen checks for the package when it is created, and with the package
        // installed it hides the row.
        assertEquals(View.GONE, open().findViewById(R.id.lo_my_apk).getVisibility());
    }

    /** Opens the separator dialog, types the value and taps OK; returns the dialog. */
    private static AlertDialog separator(SettingActivity settings, String value) {
        settings.findViewById(R.id.lo_filename_character).performClick();
        // The separator dialog is taken as the latest dialog Robolectric saw shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void separatorIsKeptOnlyWhenValidAndClearingItKeepsADash() {
        SettingActivity settings = open();
        AlertDialog dialog = separator(settings, "a/b");
        // A value containing "/" keeps the dialog open, shows the reason in its message and stores
        // nothing.
        assertTrue(dialog.isShowing());
        assertEquals("The separator must not contain \"/\"",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().contains("fn_s_char"));
        dialog.dismiss();

        // A valid value closes the dialog, is stored under fn_s_char and shows in the description.
        assertFalse(separator(settings, "_").isShowing());
        assertEquals("_", prefs().getString("fn_s_char", null));
        assertEquals("Current value: _", Screens.text(settings, R.id.tv_filename_separator_character_desc));

        // Clearing the field stores "-" rather than an empty separator.
        separator(settings, "");
        assertEquals("-", prefs().getString("fn_s_char", null));
        assertEquals("Current value: -", Screens.text(settings, R.id.tv_filename_separator_character_desc));
    }

    @Test
    public void settingsKeepEachValueUnderTheKeyTheyReadItFrom() {
        AppSettings settings = AppSettings.getInstance();
        assertTrue(settings.isPopupAnim());
        settings.setFilter(2);
        settings.setSort(1005);
        settings.setPopupAnim(false);
        settings.setTheme(5, null);
        // setTheme with a null context changes only the in-memory value; nothing reaches the file
        // until savePrefs.
        assertFalse(prefs().contains("theme"));
        settings.savePrefs(app);
        // setSpecialChar takes a context and writes "_" right away, while the setters after it
        // change only memory.
        settings.setSpecialChar(app, "_");
        settings.setFilter(0);
        settings.setSort(1);
        settings.setPopupAnim(true);
        settings.setTheme(1, null);

        // Reloading throws away the unsaved changes, so each getter returns what savePrefs or
        // setSpecialChar stored, and theme 5 is named Orange.
        settings.loadPrefs(app);
        assertEquals(2, settings.getFilter());
        assertEquals(1005, settings.getSort());
        assertFalse(settings.isPopupAnim());
        assertEquals(5, settings.getTheme());
        assertEquals("_", settings.getSpecialChar());
        assertEquals("Orange", settings.getThemeName(app));
    }

    @Test
    public void folderNameChecks() throws Exception {
        File dir = new File(app.getFilesDir(), "x/y");
        dir.mkdirs();
        new File(app.getFilesDir(), "x/file").createNewFile();
        // A trailing slash on the parent is accepted, a grandparent is not a parent, and "x/yz" is
        // not under "x/y" even though it starts with that text.
        assertTrue(MediaFiles.isParentDirectory(dir.getPath(), dir.getParent() + "/"));
        assertFalse(MediaFiles.isParentDirectory(dir.getPath(), dir.getParentFile().getParent()));
        assertFalse(MediaFiles.isParentDirectory(dir.getPath() + "z", dir.getPath()));
        // "x" holds y and a plain file, so it has a sub-folder; y is empty, and a missing folder
        // gives false instead of throwing.
        assertTrue(MediaFiles.hasSubdirectories(dir.getParentFile()));
        assertFalse(MediaFiles.hasSubdirectories(dir));
        assertFalse(MediaFiles.hasSubdirectories(new File(dir, "missing")));
        // Dots and dashes pass as a simple name; a slash does not.
        assertTrue(MediaFiles.isSimpleFileName("a.b-c"));
        assertFalse(MediaFiles.isSimpleFileName("a/b"));
    }
}
