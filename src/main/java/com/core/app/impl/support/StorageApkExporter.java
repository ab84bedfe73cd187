/*
 * Finds storage roots and copies the selected APK entries of a list into a directory, either as
 * separate .apk files or as entries of one zip. storageRoots is filled once by the Context
 * constructor from the external cache directories. findStorageRoots later merges it with the
 * primary storage and a fixed list of candidate mount points. export picks the zip or the plain
 * path. Both walk the list in order, ask the listener before each selected entry, and report
 * progress, each written file and the end.
 */
package com.core.app.impl.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.TreeNode;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StorageApkExporter implements Serializable {

    /**
     * Candidate mount points, which findStorageRoots uses only when they exist and are readable.
     */
    @SuppressLint("SdCardPath")
    private static final String externalStoragePaths [] = {
            "/storage/sdcard0", "/storage/sdcard1",
			"/storage/extsdcard","/storage/sdcard0/external_sdcard",
			"/storage/extSdcard", "/storage/extSdCard", "/mnt/extsdcard",
			"/mnt/sdcard/external_sd", "/mnt/external_sd" ,"/mnt/media_rw/sdcard1",
			"/removable/microsd", "/mnt/emmc", "/storage/external_SD",
			"/storage/ext_sd", "/storage/removable/sdcard1",
			"/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4",
			"/mnt/Removable/MicroSD", "/Removable/MicroSD",
    };

    /**
     * Root paths derived from the external cache directories; stays null when the no-argument
     * constructor is used or no cache directory is reported.
     */
    private List<String> storageRoots;

    public StorageApkExporter() {}

    /**
     * A null context leaves storageRoots null, so findStorageRoots then relies on primary storage
     * and the fixed candidates alone.
     */
    public StorageApkExporter(Context context) {
        if(context != null) {
            collectStorageRoots(context);
        }
    }

    /**
     * Returns the name at index, or null when the index is out of range or UiUtils.isNotEmpty
     * rejects the list; callers then fall back to the entry title.
     */
    private String getItemAt(int index, List<String> items) {
        if(UiUtils.isNotEmpty(items)) {
            if(index < 0 || index > (items.size() - 1)) {
                return null;
            }

            return items.get(index);
        }
        return null;
    }

    /**
     * Each cache directory lies under its storage root, so the part before "/Android/" is that
     * root: "/storage/emulated/0/Android/data/x/cache" gives "/storage/emulated/0".
     */
    private void collectStorageRoots(Context context) {
        File cacheDirs[];

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cacheDirs = context.getExternalCacheDirs();
        } else {
            // Before KitKat only the primary external cache directory is available.
            cacheDirs = new File[]{context.getExternalCacheDir()};
        }

        if(cacheDirs != null && cacheDirs.length > 0) {
            storageRoots = new ArrayList<>();
            for(File f : cacheDirs) {
                // Entries for storage that is not currently available are null and are skipped.
                if(f == null)
                    continue;

                String parts[] = f.getAbsolutePath().split("/Android/");
                if(parts.length > 0) {
                    String path = parts[0];
                    if(path != null && path.length() > 0) {
                        storageRoots.add(path);
                    }
                }

            }
        }
    }

    /**
     * Copies fis into fos in 8 KB chunks and reports progress after each chunk. Closes both
     * streams whatever the outcome, and returns false if a read or write fails.
     */
    private boolean copyStream(FileOutputStream fos, FileInputStream fis, long totalSizeKb, ExportListener listener){
		byte[] buffer = new byte[8192];
        int copiedSizeKb = 0;

		int bytesRead = 0;
		try{
			while ((bytesRead = fis.read(buffer)) > 0){
			    fos.write(buffer, 0, bytesRead);
                // Each chunk adds its own size divided by 1024, rounded down: a full 8192-byte
                // read adds 8, a 500-byte read adds 0.
                copiedSizeKb += bytesRead / 1024;

                if(listener != null) {
                    listener.onProgress(copiedSizeKb, totalSizeKb);
                }
			}

			fos.flush();
			return true;
		}catch (IOException e) {
			return false;
		}finally {
		    try{
				if(fis!=null) {
					fis.close();
				}
			}  catch(IOException e) {  }

			try{
				if(fos!=null) {
					fos.close();
				}
			}  catch(IOException e) {  }
		}

	}

	/**
	 * Writes every selected entry into one zip inside exportDirName, creating the directory first
	 * if needed. A name without ".zip" gets it appended, so "backup" becomes "backup.zip".
	 */
	private boolean exportZip(String exportDirName, String zipFileName, List<? extends AppEntry2> items, List<String> itemNames, ExportListener listener) {
        ZipOutputStream zout = null;
        if(zipFileName == null) {
            // A missing name becomes the current thread's running time in milliseconds.
            zipFileName = String.valueOf(SystemClock.currentThreadTimeMillis());
        }

        if(!zipFileName.endsWith(".zip")) {
            zipFileName += ".zip";
        }
        // From here on zipFileName is the full path, e.g. directory "/sdcard/out" and "backup"
        // give "/sdcard/out/backup.zip"; listeners receive this full path.
        zipFileName = exportDirName + File.separatorChar + zipFileName;

        int exportNumber = 1;
        int total = countSelected(items);
        try {
            File exportDir = new File(exportDirName);
            if(!exportDir.exists()) {
                exportDir.mkdirs();
            }
           // Closing zout in the finally block also closes this stream.
           FileOutputStream fos = new FileOutputStream(zipFileName);
           zout = new ZipOutputStream(fos);

            int copiedSizeKb;
            for(int i = 0; i < items.size(); i++) {
                AppEntry2 info = items.get(i);
                // Unselected entries do not advance exportNumber, so the ids passed to confirmExport
                // count selected entries only, from 1.
                if(!info.isSelected()) {
                    continue;
                }

                if(listener != null) {
                    if(!listener.confirmExport(exportNumber, total)) {
                        // A refusal stops the loop, and the method still returns true with the
                        // entries written so far.
                        break;
                    }
                }
                String apkPath = info.getApkPath();
                // itemNames is indexed by position in items, not by the count of selected entries,
                // so it must line up with the whole list.
                String exportName = getItemAt(i, itemNames);

                if(exportName == null) {
                    exportName = info.getTitle();
                }

                if(!exportName.endsWith(".apk")) {
                    exportName+=".apk";
                }

                File apkFile = new File(apkPath);
                // A missing or unreadable APK gets no zip entry, but it still advances
                // exportNumber and is still reported.
                if(apkFile.exists() && apkFile.canRead()) {
                    // A name already used in this zip makes putNextEntry throw ZipException, which
                    // ends the export with false.
                    zout.putNextEntry(new ZipEntry(exportName));

                    // Progress here is per entry: the total and the copied size restart for every
                    // APK.
                    int fileSizeKb = (int) (apkFile.length() / 1024);
                    copiedSizeKb = 0;
                    FileInputStream fis = new FileInputStream(apkFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;
                    while ((bytesRead = fis.read(buffer)) > 0){
                        zout.write(buffer, 0, bytesRead);
                        copiedSizeKb += bytesRead / 1024;
                        if(listener != null) {
                            listener.onProgress(copiedSizeKb, fileSizeKb);
                        }
                    }

                    zout.flush();
                    fis.close();
                    zout.closeEntry();
                }

                if(listener != null) {
                    // Called with the zip path after every selected entry, not once per archive.
                    listener.onFileExported(zipFileName);
                }

                // The last selected entry finishes the export, whatever follows it.
                if(exportNumber == total && listener != null) {
                      listener.onFinished();
                }
                exportNumber++;
            }

            fos.flush();
            zout.flush();
            return true;
        }catch (IOException e){
            return false;
        } finally {
            try {
                if(zout != null) {
                    zout.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Writes each selected APK as its own file in exportDirName, overwriting a file of the same
     * name. Returns true when all files were copied or the listener declined. Returns false when a
     * file cannot be opened or a copy fails, which skips the remaining entries.
     */
    private boolean exportApks(String exportDirName, List<? extends AppEntry2> items, List<String> itemNames, ExportListener listener) {
       int exportNumber = 1;
        int total = countSelected(items);
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            File exportDir = new File(exportDirName);
            if(!exportDir.exists()) {
                exportDir.mkdirs();
            }

            for(int i = 0; i < items.size(); i++) {
                AppEntry2 info = items.get(i);
                if(!info.isSelected()) {
                    continue;
                }
                if(listener != null) {
                    if(!listener.confirmExport(exportNumber, total)) {
                        // A refusal ends the export as a success.
                        return true;
                    }
                }

                String apkPath = info.getApkPath();
                String exportName = getItemAt(i, itemNames);
                if(exportName == null) {
                    exportName = info.getTitle();
                }

                File apkFile = new File(apkPath);
                String exportFileName = null;
                // When the APK is missing or unreadable nothing is written and exportFileName
                // stays null, which is what onFileExported then receives.
                if(apkFile.exists() && apkFile.canRead()) {
                    int fileSizeKb = (int) (apkFile.length() / 1024);
                    fis = new FileInputStream(apkFile);
                    // A slash in the name would point into a subdirectory, so "a/b" becomes
                    // "a_b.apk" directly in exportDirName.
                    exportName = exportName.replace("/", "_");
                    if(!exportName.endsWith(".apk")) {
                        exportName+=".apk";
                    }

                    exportFileName = exportDirName+"/"+exportName;
                    fos = new FileOutputStream(exportFileName);
                    // copyStream closes fis and fos itself; the finally block closes the last pair
                    // again.
                    if(!copyStream(fos, fis, fileSizeKb, listener)) {
                        return false;
                    }
                }

                if(listener != null) {
                    listener.onFileExported(exportFileName);
                }

                if(exportNumber == total &&  listener != null) {
                    listener.onFinished();
                 }

                 exportNumber++;
                }
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch (IOException e) { }

            try {
                if(fos != null) {
                    fos.close();
                }
            } catch (IOException e) { }
        }

        return true;
    }

    /**
     * Only selected entries are exported, so they alone make up the total.
     */
    private int countSelected(List<? extends AppEntry2> items) {
        int count = 0;
        for (AppEntry2 item : items) {
            if(item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    // A path counts as already known when its listing matches that of a known root.
    private boolean isSameStorage(List<String> roots, String path) {
        // list() returns null for a path that is not a readable directory, and haveSameFileNames
        // treats null as no match, so such a path counts as known only if it appears in roots
        // literally.
        String[] subPaths = new File(path).list();
        for (String root: roots) {
            if(haveSameFileNames(subPaths, new File(root).list())) {
                return true;
            }
        }
        return roots.contains(path);
    }

    /**
     * Compares both listings element by element, in the order list() returned them; a null listing
     * never matches.
     */
    private boolean haveSameFileNames(String[] names1, String[] names2) {
        if(names1 == null) {
            return false;
        }

        if(names2 == null) {
            return false;
        }

        if(names1.length != names2.length) {
            return false;
        }

        for (int i = 0; i < names1.length; i++) {
            if(!names1[i].equals(names2[i])) {
                return false;
            }
        }

        return true;
    }

	/**
	 * Builds one expandable TreeNode per root, named by its path. Primary external storage comes
	 * first, then new cache-derived roots, then existing candidates from the fixed list. A path is
	 * skipped when it is already listed or its listing equals that of a listed root, which drops
	 * the same storage reached under a second path.
	 */
	public List<TreeNode> findStorageRoots() {
        List<String> storagePaths = new ArrayList<>();
        storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        if(UiUtils.isNotEmpty(storageRoots)) {
                for (String s : storageRoots) {
                    if(!isSameStorage(storagePaths, s)) {
                        storagePaths.add(s);
                    }
                }
        }

		 for (String path: externalStoragePaths) {
            File f = new File(path);
            if(f.exists() && f.canRead()) {
                    if(!storagePaths.contains(path) && !isSameStorage(storagePaths, path)) {
                        storagePaths.add(path);
                    }
            }
        }

        if(UiUtils.isNotEmpty(storagePaths)) {
            List<TreeNode> nodes = new ArrayList<>();
            for(String s : storagePaths) {
                TreeNode node = new TreeNode();
                node.setName(s);
                node.setExpandable(true);
                nodes.add(node);
            }
            return nodes;
        }

        return null;
    }

    /**
     * Wraps one APK path in a single selected entry named exportName and runs it through export,
     * so the listener sees export 1 of 1.
     */
    public boolean exportApk(String targetDir, String apkFilePath, String exportName, boolean makeZip, String zipFileName, ExportListener listener) {
        List<AppEntry2> apkEntries = new ArrayList<>();
        AppEntry2 info = new AppEntry2();
        info.setApkPath(apkFilePath);
        info.setSelected(true);
        apkEntries.add(info);

        List<String> itemNames = new ArrayList<>();
        itemNames.add(exportName);

        return export(targetDir, apkEntries, itemNames, makeZip, zipFileName, listener);
    }

    /**
     * makeZip chooses one archive; otherwise each APK is copied as its own file. zipFileName is
     * used only for the archive.
     */
    public boolean export(String exportDirName, List<? extends AppEntry2> items, List<String> itemNames, boolean makeZip, String zipFileName, ExportListener listener) {
        if(makeZip) {
            return exportZip(exportDirName, zipFileName, items, itemNames, listener);
        }

        return exportApks(exportDirName, items, itemNames, listener);
    }

    /**
     * Sizes are in KB. confirmExport is asked before each selected entry, with the number of
     * selected entries as the total, and false stops the export.
     */
    public interface ExportListener {
        void onProgress(long copiedSizeKb, long totalSizeKb);
        /**
         * In zip mode receives the zip path after each selected entry; otherwise receives the
         * written APK path, or null for a skipped one.
         */
        void onFileExported(String pathName);
        boolean confirmExport(int exportNumber, int totalExports);
        void onFinished();
    }

}
