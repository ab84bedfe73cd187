/*
 * Drives the file saver dialog under Robolectric, starting it with the same Intents the detail and
 * home screens build and checking what lands on emulated external storage. Each test gets a fresh
 * copy of src.apk and empty settings from setUp, then works the dialog through its views. rows and
 * open read and tap the folder list by the names it shows. save taps Save and then blocks until a
 * new toast appears, which the tests treat as the end of the export. Later checks cover toasts,
 * snackbars, the started service, the media scanner and the permission requests.
 */
package com.soldanex.app.getapk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSaverDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * The destination folder that most tests open. setUp creates it under the external storage
     * root, so it is always listed there.
     */
    private final File out = new File(ext, "out");
    private final File apk = new File(ext, "src.apk");
    /**
     * The source APK's content, filled in setUp. Every copy, zip entry and overwrite is compared
     * against it byte for byte or by its 20000-byte length.
     */
    private final byte[] bytes = new byte[20000];

    @Before
    public void setUp() throws Exception {
        // AppSettings outlives each test's application: start from this test's empty prefs.
        AppSettings.getInstance().loadPrefs(app);
        // The dialog needs this permission both to list folders and to write. The two permission
        // tests revoke it again after setUp.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < bytes.length; i++) {
            // Multiplying by 7 and truncating to a byte gives a repeating but uneven pattern, for
            // example i=37 gives 259, stored as 3. A copy with shifted or dropped bytes therefore
            // fails assertArrayEquals.
            bytes[i] = (byte) (i * 7);
        }
        out.mkdirs();
        // src.apk lies directly in the storage root, yet the browse test's listing of that root
        // holds only A and out, so plain files are never shown as rows.
        Files.write(apk.toPath(), bytes);
    }

    /** The Intent the detail screen builds for save, zip, copy and move. */
    private Intent single(String name, boolean zip, boolean move) {
        // The target class comes from the application's registry, so the test Application must be
        // a CoreApplication or this cast throws ClassCastException.
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getFileSaverClass());
        intent.putExtra("com.core.myapk.ada.apkpi", apk.getPath());
        intent.putExtra("com.core.app.impl.intent.data.name", name);
        intent.putExtra("com.core.app.impl.intent.data.zip", zip);
        // When move is true, the source APK is deleted after a successful save, as the
        // zip-and-move test checks.
        intent.putExtra("com.core.app.impl.intent.data.dac", move);
        return intent;
    }

    /** The Intent the home screen builds for a batch save, with the entries selected as when parcelled. */
    private Intent batch(boolean zip, String... titles) {
        ArrayList<AppEntry2> items = new ArrayList<>();
        for (String title : titles) {
            AppEntry2 entry = new AppEntry2();
            entry.setTitle(title);
            entry.setApkPath(apk.getPath());
            // Only selected entries are exported, as the service test shows by skipping an
            // unselected one.
            entry.setSelected(true);
            items.add(entry);
        }
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getFileSaverClass());
        intent.putExtra("com.core.app.impl.intent.data.zip", zip);
        intent.putExtra("com.core.app.impl.intent.data.is_batch", true);
        // The batch test later checks that the service receives a list equal to this one.
        intent.putParcelableArrayListExtra("com.core.app.impl.intent.data.app_items", items);
        return intent;
    }

    private static List<String> rows(FileSaverDialog saver) {
        ListView list = saver.findViewById(R.id.list_dialog_file_saver);
        List<String> rows = new ArrayList<>();
        // The adapter is checked on every pass, so a list with no adapter yields an empty result,
        // as it does before the storage permission is granted.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so this reads what
            // the adapter holds rather than what is on screen.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_folder_item_name);
            rows.add(row.getText().toString());
        }
        return rows;
    }

    private static void open(FileSaverDialog saver, String... path) {
        ListView list = saver.findViewById(R.id.list_dialog_file_saver);
        for (String row : path) {
            // Rows are read again for every step because tapping a folder replaces the list with
            // that folder's subfolders. The failure message shows the current rows when a name is
            // missing.
            int i = rows(saver).indexOf(row);
            assertTrue(row + " in " + rows(saver), i >= 0);
            list.performItemClick(null, i, i);
        }
    }

    /** Taps Save and waits for the export's closing toast. */
    private static void save(FileSaverDialog saver) throws Exception {
        // The count is taken before the tap, so the wait only ends on a toast raised by this save
        // and not on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    private static String snackbar(FileSaverDialog saver) throws Exception {
        // The snackbar view may only be attached some time after the tap, so its text is read only
        // once it exists.
        Screens.waitFor(() -> saver.findViewById(R.id.snackbar_text) != null);
        return Screens.text(saver, R.id.snackbar_text);
    }

    @Test
    public void browsesRootsIntoFoldersBackAndClose() throws Exception {
        // A gets exactly one subfolder, B, so the expected listings are ["B"] inside A and ["A",
        // "out"] back in the storage root.
        new File(ext, "A/B").mkdirs();
        FileSaverDialog saver = Screens.start(single("Foo", false, false));
        List<String> rootNames = rows(saver);
        // The first root row is the primary storage, shown by its directory name rather than its
        // full path.
        assertEquals(ext.getName(), rootNames.get(0));

        open(saver, ext.getName(), "A");
        assertEquals(Arrays.asList("B"), rows(saver));
        // The selected-folder label shows the full path of the folder being browsed.
        assertEquals(new File(ext, "A").getPath(), Screens.text(saver, R.id.tv_dialog_file_saver_selected_folder));

        saver.findViewById(R.id.tv_dialog_file_saver_back).performClick();
        assertEquals(Arrays.asList("A", "out"), rows(saver));
        // Back from a root shows the roots again, with no folder chosen.
        saver.findViewById(R.id.tv_dialog_file_saver_back).performClick();
        assertEquals(rootNames, rows(saver));
        // At the roots list, no folder is chosen, so the label is empty.
        assertEquals("", Screens.text(saver, R.id.tv_dialog_file_saver_selected_folder));
        saver.findViewById(R.id.ib_close).performClick();
        assertTrue(saver.isFinishing());

        // A second dialog checks that the system Back key on the roots list closes the dialog
        // rather than navigating.
        FileSaverDialog roots = Screens.start(single("Foo", false, false));
        roots.onBackPressed();
        assertTrue(roots.isFinishing());
    }

    @Test
    public void savesOneApkZippedWithProgressAndMoveDeletesTheSource() throws Exception {
        List<Intent> updates = Screens.apkItemUpdates(app);
        // The name has no extension. Zip and move are both on, so the output is Foo_12_1.2.zip
        // holding Foo_12_1.2.apk, and src.apk is removed.
        FileSaverDialog saver = Screens.start(single("Foo_12_1.2", true, true));
        open(saver, ext.getName(), "out");
        save(saver);

        assertTrue(saver.isFinishing());
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        // By the time the closing toast shows, the progress label has reached 100%.
        assertEquals("100%", Screens.text(saver, R.id.tv_dialog_file_saver_progress));
        File zip = new File(out, "Foo_12_1.2.zip");
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals(1, file.size());
            assertArrayEquals(bytes, file.getInputStream(file.getEntry("Foo_12_1.2.apk")).readAllBytes());
        }
        // The new zip's path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(zip.getPath()));
        assertFalse(apk.exists());
        // The update may arrive after the toast, so the test waits for exactly one before reading
        // its type and the source path.
        Screens.waitFor(() -> updates.size() == 1);
        assertEquals(5, updates.get(0).getIntExtra("apk_item_updated.type", 0));
        assertEquals(apk.getPath(), updates.get(0).getStringExtra("apk_item_updated.path"));
    }

    @Test
    public void savesIntoTheDefaultFolderOrAnotherOneItRemembers() throws Exception {
        // With a default folder stored, the dialog opens in default mode with that path shown, and
        // Save writes there without any browsing.
        AppSettings.getInstance().setBakFolder(app, out.getPath());
        FileSaverDialog saver = Screens.start(single("Foo", false, false));
        assertEquals("Save to default folder: " + out.getPath(), Screens.text(saver, R.id.tv_def_folder));
        save(saver);
        assertArrayEquals(bytes, Files.readAllBytes(new File(out, "Foo.apk").toPath()));

        File other = new File(ext, "other");
        other.mkdirs();
        saver = Screens.start(single("Foo", false, false));
        // Choose folder swaps the default-folder layout for the folder list.
        saver.findViewById(R.id.tv_choose_folder).performClick();
        assertTrue(saver.findViewById(R.id.lo_list).isShown());
        assertFalse(saver.findViewById(R.id.lo_def).isShown());
        open(saver, ext.getName(), "other");
        // Tapping remember makes the chosen folder the new default, both in AppSettings and in the
        // "st" shared preferences under "bak_folder".
        saver.findViewById(R.id.lo_remember).performClick();
        save(saver);
        assertTrue(new File(other, "Foo.apk").exists());
        assertEquals(other.getPath(), AppSettings.getInstance().getBakFolder());
        assertEquals(other.getPath(), app.getSharedPreferences("st", Context.MODE_PRIVATE).getString("bak_folder", null));
    }

    @Test
    public void batchHandsTheSelectionToTheServiceAndCloses() throws Exception {
        Intent intent = batch(true, "Foo", "Bar", "Baz");
        FileSaverDialog saver = Screens.start(intent);
        // The prefilled name is built from the first title plus the count of the others: three
        // titles give Foo and 3-1=2 more.
        assertEquals("Foo_and_2_more_apps", Screens.text(saver, R.id.et_file_name));
        open(saver, ext.getName(), "out");
        // save is not used here because a batch does no export in the dialog. The work is handed
        // to the service at once.
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GetAPKService.class.getName(), service.getComponent().getClassName());
        // 100 is the same command value the service test sends for a batch export.
        assertEquals(100, service.getIntExtra("com.core.app.impl.intent.data.service_cmd", 0));
        assertTrue(service.getBooleanExtra("com.core.app.impl.intent.data.zip", false));
        assertEquals("Foo_and_2_more_apps", service.getStringExtra("com.core.app.impl.intent.data.name"));
        assertEquals(out.getPath(), service.getStringExtra("com.core.app.impl.intent.data.dest_folder"));
        assertEquals(intent.getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items"),
                service.getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items"));
        assertEquals("Processing in the background…", ShadowToast.getTextOfLatestToast());
        // The dialog shows its background toast and closes right after starting the service.
        assertTrue(saver.isFinishing());
    }

    @Test
    public void fileNameIsPrefilledAndEditableAfterTheToggle() throws Exception {
        FileSaverDialog saver = Screens.start(single("Foo_12_1.2", false, false));
        EditText name = saver.findViewById(R.id.et_file_name);
        assertEquals("Foo_12_1.2", name.getText().toString());
        // The name field stays disabled until the edit button is tapped.
        assertFalse(name.isEnabled());

        saver.findViewById(R.id.ib_enable_edit_file_name).performClick();
        assertTrue(name.isEnabled());
        // The name is typed without an extension; the saved file gets .apk added, giving Bar.apk.
        name.setText("Bar");
        open(saver, ext.getName(), "out");
        save(saver);
        assertArrayEquals(bytes, Files.readAllBytes(new File(out, "Bar.apk").toPath()));
    }

    @Test
    public void refusesRootsListAndEmptyNameAndAsksBeforeOverwriting() throws Exception {
        FileSaverDialog saver = Screens.start(single("Foo", false, false));
        // Save on the roots list, with no folder chosen, is refused with a snackbar.
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        assertEquals("Choose a writable folder first", snackbar(saver));

        open(saver, ext.getName(), "out");
        saver.findViewById(R.id.ib_enable_edit_file_name).performClick();
        ((EditText) saver.findViewById(R.id.et_file_name)).setText("");
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        // An empty name is refused with a snackbar, and nothing is written.
        assertEquals("Please enter a file name", snackbar(saver));

        File existing = new File(out, "Old.apk");
        // The existing file is 1 byte long, so an overwrite shows up as a change to 20000 bytes.
        Files.write(existing.toPath(), new byte[1]);
        ((EditText) saver.findViewById(R.id.et_file_name)).setText("Old");
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The test waits for the question dialog to close before checking that the file kept its 1
        // byte.
        Screens.waitFor(() -> !ask.isShowing());
        assertEquals(1, existing.length());

        // The second attempt raises the same question. Answering positive overwrites the file and
        // closes the saver.
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(saver::isFinishing);
        assertEquals(bytes.length, existing.length());
    }

    @Test
    public void savingWithoutStoragePermissionAsksForIt() throws Exception {
        // This revokes the permission that setUp granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.getInstance().setBakFolder(app, out.getPath());
        FileSaverDialog saver = Screens.start(single("Foo", false, false));
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        // Save without the permission requests it with code 111 and writes nothing.
        assertEquals(111, shadowOf(saver).getLastRequestedPermission().requestCode);
        assertFalse(new File(out, "Foo.apk").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant for code 111 finishes the pending save with no second tap.
        saver.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.waitFor(saver::isFinishing);
        assertTrue(new File(out, "Foo.apk").exists());
    }

    @Test
    public void listsNoFoldersUntilThePermissionIsGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileSaverDialog saver = Screens.start(single("Foo", false, false));
        // Without the permission, the dialog requests it with code 110 as soon as it starts and
        // shows no rows.
        assertEquals(110, shadowOf(saver).getLastRequestedPermission().requestCode);
        assertTrue(rows(saver).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saver.onRequestPermissionsResult(110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant for code 110, the list fills with the roots. Here the only root is the
        // primary storage.
        assertEquals(Arrays.asList(ext.getName()), rows(saver));
    }
}
