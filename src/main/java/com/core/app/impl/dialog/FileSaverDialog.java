/*
 * Lets the user pick a folder, then either saves one APK there or hands a batch export to a
 * background service. handleIntent fills the source path, name, zip, batch and delete-original
 * flags and the item list. findViews then prefills the name field from them, and bindListeners
 * shows either the stored default folder or the folder list. onFolderSelected captures the typed
 * name, then either starts the service and closes, or slides in the progress panel; when that
 * animation ends it runs SaveFileTask, which exports off the UI thread, drives the progress bar,
 * may delete the source and closes the dialog on success. A checked remember box stores the chosen
 * folder as the new default.
 */
package com.core.app.impl.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.SortableLabel;
import com.core.app.impl.list.folder.ListItem;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.PackageHelper;
import com.core.app.impl.support.StorageApkExporter;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * A file saver interface for choosing a directory to save the selected APK files.
 */
public class FileSaverDialog extends FilePickerDialog implements NewFolderDialog.FolderCreatedListener {
    /**
     * Name from the launch intent; it prefills the input and, with ".apk" added, names the item in
     * the update broadcast.
     */
    private String fileName;
    private boolean zip;
    private boolean removeOriginal;
    private boolean batch;
    /**
     * Source APK path passed to the exporter; it is deleted after a successful export when
     * removeOriginal is set.
     */
    private String apkPath;
    private List<ListItem> appItems;
    /**
     * Name taken from the input in onFolderSelected; SaveFileTask and the batch intent read this
     * field, not the view.
     */
    private String saveName;

    private View listLayout, defaultFolderLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private EditText fileNameInput;
    private TextView createFolderButton;

    /**
     * Swaps the default-folder panel for the browsable list and clears the current path in the
     * base picker.
     */
    private void showFolderList() {
        defaultFolderLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        setCurrentPath(null);
    }

    /**
     * Batch export: the work goes to the service started from the registry's service class with
     * command 100, and this dialog closes at once. If the registry is null, nothing is sent and
     * the dialog stays open.
     */
    private void startBatchExport() {
        CoreApplication application = (CoreApplication) getApplication();
        AppComponentProvider registry = application.getRegistry();
        if (registry == null) {
            return;
        }
        // The service class comes from the registry; command 100 plus the zip flag, name and
        // destination folder go as extras.
        Intent intent = new Intent(this, registry.getServiceClass());
        intent.putExtra("com.core.app.impl.intent.data.service_cmd", 100);
        intent.putExtra("com.core.app.impl.intent.data.zip", zip);
        intent.putExtra("com.core.app.impl.intent.data.name", saveName);
        intent.putExtra("com.core.app.impl.intent.data.dest_folder", getCurrentPath());
        // Items are forwarded straight from this dialog's own launch intent, not from appItems;
        // without an intent the extra is left out.
        if (getIntent() != null) {
            intent.putParcelableArrayListExtra("com.core.app.impl.intent.data.app_items",
                    getIntent().getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items"));
        }
        startService(intent);
        Toast.makeText(getApplicationContext(), getString(R.string.msg_processing),
                Toast.LENGTH_LONG).show();
        // Closes right after starting the service; no progress is shown here for batches.
        finish();
    }

    /**
     * Shows the progress panel and plays its slide-in; the export starts only when the animation
     * ends, so the panel is in place before the first progress update.
     */
    private void showProgressAnimated() {
        progressLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_bottom_top_fade_in_alpha);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new SaveFileTask().execute();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(anim);
    }

    /**
     * Acts only in batch mode. Zip batches get a name from the first label and the count of the
     * rest: one item gives its label, two give "Label_and_1_more_app", five give
     * "Label_and_4_more_apps". Non-zip batches or an empty list hide the name row, and getFileName
     * then returns "unknown" for non-zip batches.
     */
    private void prefillBatchFileName() {
        if (batch) {
            boolean hideNameRow = false;
            if (zip && UiUtils.isNotEmpty(appItems)) {
                if (appItems.size() == 1) {
                    fileNameInput.setText(appItems.get(0).getLabel());
                } else {
                    String nameFormat;
                    if (appItems.size() > 2) {
                        nameFormat = "%1$s_and_%2$d_more_apps";
                    } else {
                        nameFormat = "%1$s_and_%2$d_more_app";
                    }
                    fileNameInput.setText(String.format(Locale.US, nameFormat,
                            appItems.get(0).getLabel(), appItems.size() - 1));
                }
            } else {
                hideNameRow = true;
            }
            // The input's parent view is the whole name row, so the row is hidden or shown as a
            // unit.
            if (hideNameRow) {
                ((View) fileNameInput.getParent()).setVisibility(View.GONE);
            } else {
                ((View) fileNameInput.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns early when either panel is absent from the layout. With a stored default folder the
     * dialog opens on it, with a different message when that folder is not writable; otherwise it
     * opens straight on the folder list.
     */
    private void initFolderPanels() {
        if (defaultFolderLayout == null || listLayout == null) {
            return;
        }
        String bakFolder = AppSettings.getInstance().getBakFolder();
        if (TextUtils.isEmpty(bakFolder)) {
            showFolderList();
        } else {
            showDefaultFolderPanel();
            // The current path points at the default folder while its panel is shown.
            setCurrentPath(bakFolder);
            TextView defaultFolderName = defaultFolderLayout.findViewById(R.id.tv_def_folder);
            if (defaultFolderName != null) {
                defaultFolderName.setText(getString(
                        new File(bakFolder).canWrite() ? R.string.msg_use_def_folder :
                                R.string.msg_use_def_folder_expand,
                        bakFolder));
            }
            View chooseFolderButton = defaultFolderLayout.findViewById(R.id.tv_choose_folder);
            if (chooseFolderButton != null) {
                // Choosing another folder switches to the list and clears that preset path.
                chooseFolderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFolderList();
                    }
                });
            }
        }
        // Tapping anywhere on the remember row toggles its checkbox.
        View rememberLayout = findViewById(R.id.lo_remember);
        if (rememberLayout != null) {
            final CheckBox rememberCheck = rememberLayout.findViewById(R.id.chk_box_remember);
            rememberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rememberCheck.setChecked(!rememberCheck.isChecked());
                }
            });
        }
    }

    private void showDefaultFolderPanel() {
        defaultFolderLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
    }

    /**
     * A new folder is appended at the end of the list, not sorted in, and scrolled into view.
     */
    @Override
    public void onFolderCreated(File dir) {
        getAdapter().add(new SortableLabel(dir.getAbsolutePath(), dir.getName()));
        scrollToEnd();
    }

    /**
     * Runs the single-file export; totalBytes is written by onProgress and read by updateProgress
     * for the bar's maximum.
     */
    class SaveFileTask extends AsyncTask<Void, Integer, Boolean> {
        private long totalBytes;

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveFile(params);
        }

        protected Boolean saveFile(Void... params) {
            StorageApkExporter apkExporter = new StorageApkExporter();
            String name = saveName;
            // saveName is passed as both name arguments. confirmExport ignores its two counts and
            // answers only whether the task has not been cancelled.
            boolean result = apkExporter.exportApk(getCurrentPath(), apkPath, name,
                    zip, name, new StorageApkExporter.ExportListener() {
                        @Override
                        public boolean confirmExport(int sameResult, int differentResult) {
                            return !isCancelled();
                        }

                        @Override
                        public void onProgress(long current, long all) {
                            totalBytes = all;
                            // Byte counts are narrowed to int for the progress bar.
                            publishProgress((int) current);
                        }

                        @Override
                        public void onFileExported(String path) {
                            // Each exported path is passed to the media scan helper; null paths
                            // are skipped.
                            if (path != null) {
                                MediaFiles.scanMediaFile(getApplicationContext(), path);
                            }
                        }

                        @Override
                        public void onFinished() {

                        }
                    });
            // The source is deleted only after a successful export.
            if (result && removeOriginal) {
                new PackageHelper().deleteFile(apkPath);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... values) {
            int progress = values[0];
            progressBar.setMax((int) totalBytes);
            progressBar.setProgress(progress);
            // Multiplying by 100L keeps the product in long; for example 512 of 2048 bytes gives
            // 51200 / 2048 = 25, shown as "25%".
            int percent = (int) ((progress * 100L) / totalBytes);
            progressText.setText(percent + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }

        /**
         * Hides the panel either way. A null or false result shows a failure toast and keeps the
         * dialog open for another try.
         */
        protected void onSaveResult(Boolean result) {
            progressLayout.setVisibility(View.INVISIBLE);
            if (result != null && result) {
                Toast.makeText(getApplicationContext(), getString(
                        R.string.toast_save_file_successful), Toast.LENGTH_LONG).show();
                if (removeOriginal) {
                    // When the source was deleted, a local broadcast of type 5 names the removed
                    // file and its path; then the dialog closes.
                    Intent intent = new Intent("intent.action.myapk.apk_item_updated");
                    intent.putExtra("apk_item_updated.type", 5);
                    intent.putExtra("apk_item_updated.name", fileName + ".apk");
                    intent.putExtra("apk_item_updated.path", apkPath);
                    LocalBroadcastManager.getInstance(FileSaverDialog.this).sendBroadcast(intent);
                }
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(
                        R.string.toast_save_file_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Here a path qualifies only when it is non-null and writable.
     */
    @Override
    protected boolean isInSubfolder(String path) {
        return path != null && new File(path).canWrite();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null intent leaves every field at its default of null or false.
        if (intent != null) {
            apkPath = intent.getStringExtra("com.core.myapk.ada.apkpi");
            fileName = intent.getStringExtra("com.core.app.impl.intent.data.name");
            zip = intent.getBooleanExtra("com.core.app.impl.intent.data.zip", false);
            batch = intent.getBooleanExtra("com.core.app.impl.intent.data.is_batch", false);
            removeOriginal = intent.getBooleanExtra("com.core.app.impl.intent.data.dac", false);
            appItems = intent.getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items");
        }
    }

    @Override
    protected void onFolderSelected(String selectedPath) {
        // saveName is captured first so both branches use the typed name.
        saveName = getFileName();
        if (batch) {
            startBatchExport();
        } else {
            showProgressAnimated();
        }
        // The remember box is read from the list panel; this still runs after startBatchExport
        // calls finish, because finish does not end this method.
        CheckBox rememberCheck = listLayout.findViewById(R.id.chk_box_remember);
        if (rememberCheck != null && rememberCheck.isChecked()) {
            AppSettings.getInstance().setBakFolder(getApplicationContext(), selectedPath);
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.dialog_file_saver;
    }

    @Override
    protected void findViews() {
        super.findViews();
        progressLayout = findViewById(R.id.layout_dialog_file_saver_progress);
        listLayout = findViewById(R.id.lo_list);
        defaultFolderLayout = findViewById(R.id.lo_def);
        progressBar = findViewById(R.id.progress_dialog_file_saver);
        progressText = findViewById(R.id.tv_dialog_file_saver_progress);
        createFolderButton = findViewById(R.id.tv_create_folder);
        fileNameInput = findViewById(R.id.et_file_name);
        // This needs fileName already read from the intent. In batch zip mode
        // prefillBatchFileName then replaces it.
        fileNameInput.setText(fileName);
        prefillBatchFileName();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The edit button toggles whether the name field can be edited.
        findViewById(R.id.ib_enable_edit_file_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameInput.setEnabled(!fileNameInput.isEnabled());
            }
        });
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-folder dialog gets the current path and reports back through
                // onFolderCreated.
                NewFolderDialog dialog = new NewFolderDialog();
                dialog.setFolderCreatedListener(FileSaverDialog.this);
                Bundle args = new Bundle();
                args.putString("com.core.app.impl.intent.data.fd_path", getCurrentPath());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        });
        // Folder panels are set up last, after the base listeners.
        initFolderPanels();
    }

    @Override
    protected String getFileName() {
        String name = fileNameInput.getText().toString();
        // Non-zip batches ignore the typed name and use "unknown".
        if (batch && !zip) {
            name = "unknown";
        }
        return name;
    }

    @Override
    protected String getSaveFileName() {
        String name = getFileName();
        // Adds ".zip" or ".apk" by the zip flag; for example "MyApp" becomes "MyApp.zip" when
        // zipping.
        return zip ? name + ".zip" : name + ".apk";
    }
}
