/*
 * Tests the background export service and its storage exporter under Robolectric. The service is
 * built through a ServiceController. create records which Looper appeared during onCreate and
 * treats it as the worker, so tests can idle, pause and unpause it to decide when queued commands
 * run. Commands are built as the file saver sends a batch, and results are read from written
 * files, the notification posted under id 1000, and the media scanner. The last two tests call
 * StorageApkExporter directly, with a recording listener and with a Context whose volume list is
 * faked.
 */
package com.soldanex.app.getapk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.TreeNode;
import com.core.app.impl.support.StorageApkExporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetAPKServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final File ext = Environment.getExternalStorageDirectory();
    private final File out = new File(ext, "out");
    private final File fooApk = new File(ext, "foo.apk");
    private final File barApk = new File(ext, "bar.apk");
    private final byte[] foo = new byte[20000];
    /**
     * bar is a different size and content from foo, so a file written from the wrong source fails
     * the byte comparison.
     */
    private final byte[] bar = new byte[3000];
    private ServiceController<GetAPKService> controller;
    /**
     * The worker Looper is set by create. Tests must call create before start or before touching
     * the worker.
     */
    private Looper worker;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < foo.length; i++) {
            foo[i] = (byte) (i * 7);
        }
        Arrays.fill(bar, (byte) 5);
        out.mkdirs();
        Files.write(fooApk.toPath(), foo);
        Files.write(barApk.toPath(), bar);
    }

    private static AppEntry2 entry(String title, File apk, boolean selected) {
        AppEntry2 entry = new AppEntry2();
        entry.setTitle(title);
        entry.setApkPath(apk.getPath());
        entry.setSelected(selected);
        return entry;
    }

    /** The export command as the file saver sends it for a batch. */
    private Intent export(File dest, boolean zip, String name, AppEntry2... items) {
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getServiceClass());
        intent.putExtra("com.core.app.impl.intent.data.service_cmd", 100);
        intent.putExtra("com.core.app.impl.intent.data.zip", zip);
        intent.putExtra("com.core.app.impl.intent.data.name", name);
        intent.putExtra("com.core.app.impl.intent.data.dest_folder", dest.getPath());
        // The list is copied into an ArrayList because putParcelableArrayListExtra takes only that
        // type, and Arrays.asList returns a different List.
        intent.putParcelableArrayListExtra("com.core.app.impl.intent.data.app_items",
                new ArrayList<>(Arrays.asList(items)));
        return intent;
    }

    /** Creates the service as the system does and keeps the looper of its worker thread. */
    private GetAPKService create() {
        // The loopers are snapshotted first, so after create the one Looper not in the snapshot is
        // the service's worker. findFirst().get() throws if onCreate started no new one.
        Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        controller = Robolectric.buildService(GetAPKService.class).create();
        worker = ShadowLooper.getAllLoopers().stream().filter(l -> !before.contains(l)).findFirst().get();
        return controller.get();
    }

    private void start(Intent intent, int startId) {
        // Tests pass their own startId so that each command is numbered in turn.
        controller.withIntent(intent).startCommand(0, startId);
    }

    private String notice() {
        Notification notification = shadowOf(notifications).getNotification(1000);
        // notice returns null when no notification is posted under id 1000, or when it has been
        // cancelled.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void exportsEachSelectedApkAndPostsTheDoneNotice() throws Exception {
        create();
        start(export(out, false, "unknown", entry("Foo", fooApk, true), entry("Bar", barApk, true)), 1);
        // Idling the worker runs the queued command to completion before the assertions.
        shadowOf(worker).idle();

        assertArrayEquals(foo, Files.readAllBytes(new File(out, "Foo.apk").toPath()));
        assertArrayEquals(bar, Files.readAllBytes(new File(out, "Bar.apk").toPath()));
        assertEquals("Saved successfully", notice());
        assertEquals("GetAPK", shadowOf(notifications).getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(
                new File(out, "Foo.apk").getPath(), new File(out, "Bar.apk").getPath())));
    }

    @Test
    public void taskRemovedCancelsTheNoticesAndPostsNoMore() throws Exception {
        GetAPKService service = create();
        start(export(out, false, "unknown", entry("Foo", fooApk, true)), 1);
        shadowOf(worker).idle();
        assertEquals("Saved successfully", notice());

        // With the worker paused, command 2 is queued but not run. onTaskRemoved then cancels the
        // notice, and when the worker resumes the queued export writes nothing into later.
        shadowOf(worker).pause();
        File later = new File(ext, "later");
        start(export(later, false, "unknown", entry("Foo", fooApk, true)), 2);
        service.onTaskRemoved(null);
        assertNull(notice());
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        assertNull(notice());
        assertFalse(new File(later, "Foo.apk").exists());
    }

    @Test
    public void progressCountsTheWaitingCommandsAndSkipsUnselectedApps() throws Exception {
        create();
        // Each export ends with its last selected app, though an unselected one follows it.
        start(export(out, true, "backup", entry("Foo", fooApk, true), entry("Bar", barApk, false)), 1);
        shadowOf(worker).idle();
        assertEquals("Zipped successfully", notice());
        // The zip takes the command's name plus .zip, and holds only the selected Foo.
        try (ZipFile zip = new ZipFile(new File(out, "backup.zip"))) {
            assertEquals(1, zip.size());
            assertArrayEquals(foo, zip.getInputStream(zip.getEntry("Foo.apk")).readAllBytes());
        }
        File apart = new File(ext, "apart");
        start(export(apart, false, "unknown", entry("Foo", fooApk, true), entry("Bar", barApk, false)), 2);
        shadowOf(worker).idle();
        assertEquals("Saved successfully", notice());
        // The service creates apart itself, and it ends up holding only the selected APK.
        assertEquals(Arrays.asList("Foo.apk"), Arrays.asList(apart.list()));

        // Pausing lets commands 3 and 4 both queue before either runs.
        shadowOf(worker).pause();
        // A file stands where this command's folder should be, so it stops after its first line.
        start(export(fooApk, false, "unknown", entry("Foo", fooApk, true), entry("Bar", barApk, false)), 3);
        // This command carries no extras besides the command value, so it has no apps.
        start(new Intent(app, GetAPKService.class).putExtra("com.core.app.impl.intent.data.service_cmd", 100), 4);
        shadowOf(worker).unPause();
        // Unpausing and idling runs commands 3 and 4 in start order.
        shadowOf(worker).idle();

        // The last command holds no apps, so it posts nothing over the line before it.
        assertEquals("Saving 1/1 (1 pending)", notice());
    }

    @Test
    public void exporterCopiesAndZipsWithProgressUpToTheTotal() throws Exception {
        List<String> exported = new ArrayList<>();
        List<long[]> progress = new ArrayList<>();
        // finished is an array so that the anonymous listener can increment it.
        int[] finished = {0};
        StorageApkExporter.ExportListener listener = new StorageApkExporter.ExportListener() {
            @Override
            public void onProgress(long done, long total) {
                progress.add(new long[]{done, total});
            }

            @Override
            public void onFileExported(String path) {
                exported.add(path);
            }

            @Override
            public boolean confirmExport(int id, int total) {
                // Every export is agreed to, so nothing is skipped by this listener.
                return true;
            }

            @Override
            public void onFinished() {
                finished[0]++;
            }
        };
        // This nested folder does not exist yet; the export creates it.
        File dir = new File(ext, "new/dir");
        // The title a/b becomes the file a_b.apk. Bar is unselected and skipped. Gone points to a
        // missing file, yet export still returns true.
        assertTrue(new StorageApkExporter().export(dir.getPath(), Arrays.asList(entry("a/b", fooApk, true),
                entry("Bar", barApk, false), entry("Gone", new File(ext, "gone.apk"), true)),
                null, false, null, listener));
        assertArrayEquals(foo, Files.readAllBytes(new File(dir, "a_b.apk").toPath()));
        assertEquals(Arrays.asList("a_b.apk"), Arrays.asList(dir.list()));
        // The missing APK is reported with a null path after the written one, and the skipped Bar
        // is not reported at all.
        assertEquals(Arrays.asList(new File(dir, "a_b.apk").getPath(), null), exported);
        assertEquals(1, finished[0]);
        // Progress is counted in whole KB: 20000/1024 gives 19 by integer division.
        assertProgressEndsAtTheTotal(progress, foo.length / 1024);
        progress.clear();

        // Both entries read fooApk. The title Bar.apk gets no second extension, so its zip entry
        // is named Bar.apk.
        assertTrue(new StorageApkExporter().export(out.getPath(), Arrays.asList(entry("Foo", fooApk, true),
                entry("Bar.apk", fooApk, true)), null, true, "backup", listener));
        try (ZipFile zip = new ZipFile(new File(out, "backup.zip"))) {
            assertEquals(2, zip.size());
            assertArrayEquals(foo, zip.getInputStream(zip.getEntry("Foo.apk")).readAllBytes());
            assertArrayEquals(foo, zip.getInputStream(zip.getEntry("Bar.apk")).readAllBytes());
        }
        // The list holds the steps of both zipped APKs; each pair ends at 19.
        assertProgressEndsAtTheTotal(progress, foo.length / 1024);
    }

    /** Each APK's progress (in KB, as the file saver shows it in %) ends at its size, never past. */
    private static void assertProgressEndsAtTheTotal(List<long[]> progress, long total) {
        for (long[] step : progress) {
            assertEquals(total, step[1]);
            assertTrue(step[0] + " of " + total, step[0] <= total);
        }
        // Only the last step must equal the total; earlier steps may stop anywhere at or below it.
        assertEquals(total, progress.get(progress.size() - 1)[0]);
    }

    @Test
    public void storageRootsAreThePrimaryStorageThenEachOtherVolumeOnce() throws Exception {
        // card is a sibling of the primary storage with one folder in it, standing in for a second
        // volume.
        File card = new File(ext.getParentFile(), "card");
        new File(card, "DCIM").mkdirs();
        // The primary storage reached through a second path lists the same names.
        File mirror = Files.createSymbolicLink(new File(ext.getParentFile(), "mirror").toPath(), ext.toPath()).toFile();
        Context volumes = new ContextWrapper(app) {
            @Override
            public File[] getExternalCacheDirs() {
                // The cache dirs include a null entry, the primary storage reached through mirror,
                // and the card. Each volume's root is found from its cache path.
                return new File[]{new File(ext, "Android/data/app.util.getapk/cache"), null,
                        new File(mirror, "Android/data/app.util.getapk/cache"),
                        new File(card, "Android/data/app.util.getapk/cache")};
            }
        };
        List<String> names = new ArrayList<>();
        for (TreeNode root : new StorageApkExporter(volumes).findStorageRoots()) {
            assertTrue(root.isExpandable());
            names.add(root.getName());
        }
        // Roots are the volume paths, primary first. The null entry is skipped, and mirror is left
        // out because it lists the same names as the primary storage.
        assertEquals(Arrays.asList(ext.getPath(), card.getPath()), names);
    }
}
