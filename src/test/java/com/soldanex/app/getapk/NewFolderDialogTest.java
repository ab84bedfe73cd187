/*
 * Drives the file saver screen through its new-folder dialog under Robolectric. The test starts
 * the saver from the Intent the detail screen builds and opens the external storage row. It then
 * uses create to submit four names in turn: an empty name, a 51-character name, a valid name and
 * the same name again. The first two must leave the dialog open with a status message. The valid
 * name must close the dialog, make the directory and add it as the last list row. The repeat must
 * fail with a toast.
 */
package com.soldanex.app.getapk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFolderDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks the adapter to build the row's view afresh instead of reading a laid-out child, so any
     * position can be read; it assumes each row view is a TextView.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Taps the saver's Create folder, types the name and taps Done; returns the dialog. */
    private static DialogFragment create(FileSaverDialog saver, String name) throws Exception {
        saver.findViewById(R.id.tv_create_folder).performClick();
        // A condition that is already true makes waitFor idle the main looper once, which is
        // enough for the fragment transaction showing the dialog to run.
        Screens.waitFor(() -> true);
        // The tag lookup gives null if the dialog was never added, and the next line would then
        // throw.
        DialogFragment dialog = (DialogFragment) saver.getSupportFragmentManager().findFragmentByTag("NewFolderDialog");
        ((EditText) dialog.getView().findViewById(R.id.et_content)).setText(name);
        dialog.getView().findViewById(R.id.ib_done).performClick();
        // This second idle lets the dialog check the name and either dismiss itself or show its
        // status before the caller asserts.
        Screens.waitFor(() -> true);
        return dialog;
    }

    @Test
    public void createsTheFolderInTheSaversFolderAndListsIt() throws Exception {
        AppSettings.getInstance().loadPrefs(app);
        // Granted before the saver starts, because the folders made below are written under
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File ext = Environment.getExternalStorageDirectory();
        // The Intent the detail screen's "Save as" builds.
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getFileSaverClass());
        intent.putExtra("com.core.app.impl.intent.data.name", "Foo-1-1.0");
        FileSaverDialog saver = Screens.start(intent);
        ListView list = saver.findViewById(R.id.list_dialog_file_saver);
        // Row 0 is the external storage root, shown by its name; clicking it opens that folder, so
        // the folders created below land directly in ext.
        assertEquals(ext.getName(), row(list, 0));
        list.performItemClick(null, 0, 0);

        DialogFragment dialog = create(saver, "");
        assertTrue(dialog.isAdded());
        assertEquals("Please enter a folder name", ((TextView) dialog.getView().findViewById(R.id.tv_status)).getText().toString());
        // Failed checks leave the dialog open, so it is dismissed by hand; each create call opens
        // a fresh one through the Create folder tap.
        dialog.dismiss();

        // new char[51] holds 51 NUL characters, and replacing them gives 51 x's, one more than the
        // 50 the message allows.
        dialog = create(saver, new String(new char[51]).replace('\0', 'x'));
        assertTrue(dialog.isAdded());
        assertEquals("Folder name must be at most 50 characters", ((TextView) dialog.getView().findViewById(R.id.tv_status)).getText().toString());
        dialog.dismiss();

        dialog = create(saver, "new");
        assertFalse(dialog.isAdded());
        assertTrue(new File(ext, "new").isDirectory());
        // The new folder is expected as the last row, so the index read is count - 1.
        assertEquals("new", row(list, list.getAdapter().getCount() - 1));

        // The folder "new" now exists, so this failure shows up as a toast rather than on the
        // status line; the returned dialog is not checked.
        create(saver, "new");
        assertEquals("Could not create the folder", ShadowToast.getTextOfLatestToast());
    }
}
