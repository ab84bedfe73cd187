/*
 * Folder browser built as an activity: it lists storage roots, lets the user tap down into folders
 * and go back up, and hands the current folder to onFolderSelected when the save label is pressed.
 * depth counts how many folders were entered from the roots list, and together with currentPath it
 * decides what back does and whether saving is allowed. The list appears only once the
 * write-storage permission is granted, either at once in onCreate or later in
 * onRequestPermissionsResult, and saving goes through the same permission check. Subclasses supply
 * the layout, intent handling, file names and the onFolderSelected action.
 */
package com.core.app.impl.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.SortableLabel;
import com.core.app.impl.detail.BaseActivity;
import com.core.app.impl.list2.FolderAdapter;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerDialog extends BaseActivity {
    /**
     * Request codes that tell onRequestPermissionsResult whether to build the list or to continue
     * a save.
     */
    private static final int REQUEST_PERMISSION_SHOW = 110;
    private static final int REQUEST_PERMISSION_SAVE = 111;
    /**
     * Candidate mount paths that listRoots probes besides the primary external storage. Each one
     * is shown only if it exists, can be read and does not duplicate an earlier root.
     */
    @SuppressLint("SdCardPath") private final String[] knownStorageRoots = {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/storage/extSdcard",
            "/storage/extSdCard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",

            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/mnt/Removable/MicroSD",
            "/Removable/MicroSD"
    };
    private ListView fileList;
    private TextView saveLabel;
    private ImageButton closeButton;
    private ImageButton backButton;
    private TextView selectedFolderView;
    /**
     * Backing list of the FolderAdapter. navigateTo and goUp clear and refill it in place, so the
     * adapter built in setupList sees the changes.
     */
    private List<SortableLabel> entries;
    private FolderAdapter entryAdapter;
    private String currentPath;
    /**
     * 0 means the roots list is shown. Each tap on a row adds 1 and each successful goUp takes 1
     * away.
     */
    private int depth = 0;

    /**
     * Decided by depth alone: it is true once at least one folder has been entered.
     */
    protected boolean isInSubfolder(String path) {
        return depth > 0;
    }

    /**
     * Saving requires being inside a folder and a non-empty getFileName(). The target path itself
     * is built from getSaveFileName(). An existing target asks for confirmation before
     * onFolderSelected.
     */
    private void saveFile() {
        if (!isInSubfolder(currentPath)) {
            showSnackbar(getString(R.string.toast_save_file_failed_folder_is_root));
            return;
        }


        if (TextUtils.isEmpty(getFileName())) {
            showSnackbar(getString(R.string.msg_invalid_file_name));
            return;
        }

        String fileName = getSaveFileName();
        // For example, currentPath /storage/sdcard0/Download with the save name app.apk gives
        // /storage/sdcard0/Download/app.apk, which is the path checked for an existing file.
        String destPath = currentPath + File.separatorChar + fileName;
        if (new File(destPath).exists()) {
            Spanned message = Html.fromHtml(getString(R.string.msg_file_exist, fileName));
            showYesNoDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    onFolderSelected(currentPath);
                }
            });
        } else {

            // With no existing file the folder is passed straight on. Here, as in the confirmed
            // case, the subclass receives the folder path, not the file path.
            onFolderSelected(currentPath);
        }
    }

    protected void onFolderSelected(String destPath) {
        // Sub-class should override this method
    }

    /**
     * The primary external storage directory is always first in paths, so every later candidate is
     * compared against it. The final list is sorted by SortableLabel's own ordering.
     */
    private List<SortableLabel> listRoots() {
        List<SortableLabel> roots = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        File base = Environment.getExternalStorageDirectory().getAbsoluteFile();
        String baseName = base.getName();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        roots.add(new SortableLabel(base.getAbsolutePath(), baseName));

        for (String path : knownStorageRoots) {
            File folder = new File(path);
            if (folder.exists() && folder.canRead()) {
                // A candidate is dropped when its exact string is already listed, or when it lists
                // the same names as an accepted root, which catches a second path to the same
                // mount.
                boolean allowed = !paths.contains(path) && !isDuplicateRoot(paths, path);
                if (allowed) {
                    paths.add(path);
                    roots.add(new SortableLabel(folder.getAbsolutePath(), folder.getName()));
                    continue;
                }
            } 
        }
        Collections.sort(roots);
        return roots;
    }

    /**
     * Compares the candidate's listing with each accepted path's listing and stops at the first
     * match.
     */
    private boolean isDuplicateRoot(List<String> pathList, String path) {
        boolean duplicated = false;
        File folder = new File(path);
        String[] target = folder.list();
        int count = pathList.size();
        for (int i = 0; i < count; i++) {
            String existing = pathList.get(i);
            File existingFolder = new File(existing);
            String[] list = existingFolder.list();
            if (sameEntries(target, list)) {
                duplicated = true;
                break;
            }
        }
        return duplicated;
    }

    /**
     * Equal only when both arrays have the same length and the same names at the same positions,
     * so order matters. A folder whose listing failed (null) matches none.
     */
    private boolean sameEntries(String[] target, String[] list) {
        if(target != null && list != null && target.length == list.length) {
            for(int i = 0; i < target.length; i++) {
                if(!target[i].equals(list[i])) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
     */
    private void setBackVisible(boolean enable) {
        backButton.setEnabled(enable);
        backButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows only the subfolders of path, sorted. When listFiles returns null, as for an unreadable
     * folder or a path that is not a directory, the roots are shown instead, while depth and
     * currentPath keep their new values.
     */
    private void navigateTo(String path) {
        if(path == null) {
            return;
        }
        entries.clear();
        try {
            File dir = new File(path);
            File[] items  = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }

                    return false;
                }
            });

            if(items != null) {
                List<SortableLabel> folders = new ArrayList<>();
                for(File item : items) {
                    SortableLabel info = new SortableLabel(item.getAbsolutePath(), item.getName());
                    folders.add(info);
                }
                Collections.sort(folders);
                entries.addAll(folders);
            } else {
                List<SortableLabel> roots = listRoots();
                if (roots != null) {
                    entries.addAll(roots);
                }
            }
            entryAdapter.notifyDataSetChanged();
            // Shows currentPath rather than the path argument; the callers pass currentPath, so
            // the two match.
            selectedFolderView.setText(currentPath);
            // Any navigation into a folder makes the back button available.
            setBackVisible(true);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns false at depth 0, so onBackPressed falls through to the default behaviour. Going up
     * from a root shows the roots list again, with no current folder.
     */
    private boolean goUp() {
        // Example: from the roots list, tapping /storage/sdcard0 and then its DCIM folder gives
        // depth 2. One back sets depth to 1 and opens the parent, /storage/sdcard0. Another back
        // sets depth to 0 and rebuilds the roots list with the back button hidden.
        if (depth == 0) {
            return false;
        }

        depth -= 1;
        if (currentPath != null && depth > 0) {
            File file = new File(currentPath);
            currentPath = file.getParent();
            navigateTo(currentPath);
        }

        if(depth < 0) {
            depth = 0;
        }

        if (depth == 0) {
            currentPath = null;
            entries.clear();
            entries.addAll(listRoots());
            entryAdapter.notifyDataSetChanged();
            selectedFolderView.setText(currentPath);
            setBackVisible(false);
        }
        return true;
    }

    /**
     * Returns null unless a subclass overrides it, and saveFile refuses to save until a subclass
     * returns a name.
     */
    protected String getFileName() {
        return null;
    }

    /**
     * The returned name is joined to the current folder to test for an existing file.
     */
    protected String getSaveFileName() {
        return null;
    }

    private void loadEntries() {
        entries = listRoots();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fade in view
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // alpha << 24 puts 0x79 in the alpha byte of an ARGB int with zero colour bits, giving a
        // partly transparent black for both the window background and the status bar.
        if (getWindow() != null) {
            int alpha = 0x79;
            ColorDrawable dim = new ColorDrawable(alpha << 24);
            getWindow().setBackgroundDrawable(dim);
            UiUtils.setStatusBarColor(this, alpha << 24);
        }
        // getContentLayout returns -1 unless a subclass overrides it, so a subclass has to return
        // a real layout here.
        setContentView(getContentLayout());
        // handleIntent runs after the layout is set but before findViews, so it cannot use the
        // view fields yet.
        handleIntent(getIntent());

        findViews();
        bindListeners();
        // Without the permission the list stays empty until onRequestPermissionsResult calls
        // setupList; with it the roots appear at once.
        int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_SHOW);
            } catch (ActivityNotFoundException e) {
                CharSequence message = getString(R.string.toast_no_app);
                showSnackbarOk(message);
            }
        } else {
            setupList();
        }
    }

    protected void handleIntent(Intent intent){};

    protected int getContentLayout() {
        return -1;
    }

    /**
     * Checks the permission again instead of reading grantResults. The request code decides
     * whether to resume a save or to build the list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_SAVE) {
            int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            }
        } else if (requestCode == REQUEST_PERMISSION_SHOW) {
            int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                setupList();
            }
        }
    }

    /**
     * Saves at once when the permission is held. Otherwise, on API 23 and up, it asks for the
     * permission and the save resumes from onRequestPermissionsResult; below API 23 without the
     * permission, nothing happens.
     */
    private void ensureStoragePermission() {
        int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            saveFile();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_SAVE);
            }
        }
    }

    /**
     * Has to run before any navigation, since navigateTo and goUp use entries and entryAdapter.
     */
    protected void setupList() {
        loadEntries();
        entryAdapter = new FolderAdapter(FilePickerDialog.this, entries);
        fileList.setAdapter(entryAdapter);
    }

    protected void findViews() {
        fileList = findViewById(R.id.list_dialog_file_saver);
        saveLabel = findViewById(R.id.tv_dialog_file_saver_save);
        closeButton = findViewById(R.id.ib_close);
        backButton = findViewById(R.id.tv_dialog_file_saver_back);
        // The back button starts hidden because the roots list has no parent.
        setBackVisible(false);
        selectedFolderView = findViewById(R.id.tv_dialog_file_saver_selected_folder);
    }

    protected void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ensureStoragePermission();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goUp();
            }
        });

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // depth is raised before navigating, so it counts the entry even when the tapped
                // folder cannot be listed and the roots are shown again.
                depth += 1;
                SortableLabel entry = entries.get(position);
                // The row's getLabel value becomes the folder to open.
                currentPath = entry.getLabel();
                navigateTo(currentPath);
            }
        });
    }

    public String getCurrentPath() {
        return currentPath;
    }

    protected void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public FolderAdapter getAdapter() {
        return entryAdapter;
    }

    public void scrollToEnd() {
       // Selects the last row, which scrolls the list to it.
       fileList.setSelection(entryAdapter.getCount() - 1);
    }

    /**
     * Back first climbs one folder level, and only at the roots does it fall through to the
     * activity's default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (goUp()) {
            return;
        }

        super.onBackPressed();
    }

}
