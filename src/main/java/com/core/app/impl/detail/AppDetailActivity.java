/*
 * Shows the details of one app and offers actions on it: either an installed package or an APK
 * file, as described by the TaskState passed in the launching intent. onCreate reads that item,
 * binds views and listeners, and registers for package removals and local item-update broadcasts.
 * startLoadTask then builds an AppDetailText in the background, and showAppInfo fills the screen
 * from it. The floating button opens a popup built by buildActions and the bottom row comes from
 * populateBottomButtons; both send the chosen ids through onActionSelected to helpers for saving,
 * sending, zipping, renaming, deleting, installing and opening store pages. Long work runs in
 * AsyncTasks that share progressDialog and the appData, apkPath, appName and checksum fields, and
 * each checks isFinishing before touching the UI.
 */
package com.core.app.impl.detail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppDetailText;
import com.core.app.impl.apkinfo.PackageSnapshot;
import com.core.app.impl.apkinfo.TaskState;
import com.core.app.impl.detail2.AppDetailBinding;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.FileHasher;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.ApkDataHolder;
import com.core.app.impl.support.PackageHelper;
import com.core.app.impl.support.ViewBackgrounds;
import com.core.app.impl.view.LinePopupWindow;
import com.core.app.impl.view.action.ActionItem;
import com.core.app.impl.view.action.ActionItemClickedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppDetailActivity extends BaseActivity {

    /**
     * Request code for the storage permission asked before extracting the icon;
     * onRequestPermissionsResult matches it to retry extractAppIcon once the permission is
     * granted.
     */
    private static final int COPY_APP_ICON_REQUEST_CODE = 199;

    /**
     * Item passed in the launching intent. An id of 0 is handled as an installed package whose
     * subtitle is the package name, and any other id as an APK file. For an APK file, a non-zero
     * weight means comparing with the installed copy is offered.
     */
    private TaskState appInfo;

    /**
     * Source path and label copied from appData by showAppInfo. They stay null until loading ends,
     * and renameApk updates apkPath after a successful rename.
     */
    private String apkPath;
    private String appName;
    /**
     * Digest text from the last finished ChecksumTask, passed to appData.describe when app info is
     * copied; null until a checksum has been computed.
     */
    private String checksum;
    /**
     * Shared by the delete, rename and zip tasks; whichever started last owns it, and onDestroy
     * dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null from startLoadTask until its onPostExecute runs; installApp returns early while it
     * is set, because apkPath is only filled once loading finishes.
     */
    private AsyncTask<Void, Void, AppDetailText> loadTask;
    /**
     * Non-null while an icon extraction runs, so extractAppIcon ignores further requests until
     * onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> iconTask;
    /**
     * Details built by the load task; null until it succeeds, and most actions return early while
     * it is null.
     */
    private AppDetailText appData;
    private View loadingView;
    private TextView checksumView;
    private NestedScrollView scrollView;
    private AppBarLayout appBarLayout;
    /**
     * True while a finger is on the scroll view, as set by the touch listener; the scroll listener
     * expands the app bar only when this is false.
     */
    private boolean userScrolling;
    private FloatingActionButton fab;
    private LinePopupWindow actionPopup;
    private AppDetailBinding binding;
    private AdView adView;

    /**
     * Hears system package removals. It finishes when there is nothing to match against, ignores
     * replacements, and otherwise passes the package name to onPackageRemoved.
     */
    private final BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appInfo == null) {
                finish();
                return;
            }

            Uri uri = intent.getData();
            // The filter uses the "package" data scheme, so the scheme-specific part of the data
            // Uri is the package name.
            String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
            if (packageName == null) {
                finish();
                return;
            }

            // An update removes the package only to replace it: it stays installed.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }

            onPackageRemoved(packageName);
        }
    };

    /**
     * Shared click handler for the bottom buttons. createActionButton stores each button's
     * ActionItem as its tag, and that item is dispatched exactly like a popup choice.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionItem tag = (ActionItem) v.getTag();
            if (tag != null) {
                onActionSelected(tag);
            }
        }
    };

    /**
     * Created with the activity, so adLoader runs on the same thread; scheduleAdLoad and onPause
     * clear everything queued on it.
     */
    private Handler handler = new Handler();

    private Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };

    /**
     * Listens for the local item-update broadcast and finishes on type 5. deleteApk sends type 5
     * after removing the file, so this screen also closes on its own deletes. Other types are
     * ignored, and a missing type is read as 0.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("apk_item_updated.type", 0)) {
                case 5:
                    finish();
                    break;
            }
        }
    };

    /**
     * Builds a fresh popup each time, anchored to the floating button; the fab click listener
     * dismisses the popup instead when it is already open.
     */
    private void showActionPopup() {
        if (appData == null) {
            return;
        }

        // Nothing is shown when the list is empty or missing, as it is when appInfo is null.
        List<ActionItem> actions = buildActions();
        if (!UiUtils.isNotEmpty(actions)) {
            return;
        }

        actionPopup = new LinePopupWindow(this);
        actionPopup.setOnActionItemClickedListener(new ActionItemClickedListener() {
            @Override
            public void onActionItemClicked(int position, ActionItem item) {
                onActionSelected(item);
            }
        });

        actionPopup.show(fab, actions);
    }

    /**
     * Returns the popup entries for the current mode, or null when appInfo is null. An entry with
     * id -1, no icon and no title follows most groups; onActionSelected has no case for -1, so
     * choosing it does nothing. All entries share one 8dp circle drawable in the theme's accent
     * colour.
     */
    private List<ActionItem> buildActions() {
        if (appInfo == null) {
            return null;

        }

        List<ActionItem> actions = new ArrayList<>();

        Drawable icon = ViewBackgrounds.createCircleDrawable((int) UiUtils.dpToPx(this, 8), UiUtils.getThemeAttrColor(this, R.attr.colorAccent));

        // Id 0 gets the installed-app menu: save, send, icon and info, store, shortcut, data paths
        // and settings, similar apps and, when allowed, uninstall.
        if (appInfo.getId() == 0) {

            actions.add(new ActionItem(100, icon, getString(R.string.common_text_save_as)));
            actions.add(new ActionItem(101, icon, getString(R.string.common_text_zip_and_save_as)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(110, icon, getString(R.string.common_text_send)));
            actions.add(new ActionItem(111, icon, getString(R.string.common_text_zip_and_send)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(1030, icon, getString(R.string.extract_app_icon)));
            actions.add(new ActionItem(1050, icon, getString(R.string.copy_app_info)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(170, icon, getString(R.string.open_play_store)));
            actions.add(new ActionItem(160, icon, getString(R.string.copy_play_store_link)));
            actions.add(new ActionItem(-1, 0, null));

            if (appInfo != null && appInfo.getId() == 0) {
                actions.add(new ActionItem(1000, icon, getString(R.string.create_shortcut)));
                actions.add(new ActionItem(-1, 0, null));
            }

            actions.add(new ActionItem(120, icon, getString(R.string.open_internal_data_path)));
            actions.add(new ActionItem(121, icon, getString(R.string.open_external_data_path)));
            actions.add(new ActionItem(125, icon, getString(R.string.open_def_app_info)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(130, icon, getString(R.string.common_text_similar_app)));

            // Uninstall is added last, and only for an installed app whose isSystemApp() is false.
            if (appInfo == null || appInfo.getId() != 0 || appInfo.isSystemApp()) {
                return actions;
            }

            actions.add(new ActionItem(131, icon, getString(R.string.common_text_uninstall)));

        } else {

            // Any other id gets the APK-file menu, which adds install, move, copy, rename, delete
            // and show-in-folder entries.
            actions.add(new ActionItem(140, icon, getString(R.string.install)));
            actions.add(new ActionItem(-1, 0, null));

            // Compare is offered only while the weight is non-zero. onPackageRemoved sets it to 0
            // once the installed copy of this package is removed.
            if (appInfo.getWeight() != 0) {
                actions.add(new ActionItem(1010, icon, getString(R.string.compare_to_installed)));
                actions.add(new ActionItem(-1, 0, null));
            }

            actions.add(new ActionItem(110, icon, getString(R.string.common_text_send)));
            actions.add(new ActionItem(111, icon, getString(R.string.common_text_zip_and_send)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(1030, icon, getString(R.string.extract_app_icon)));
            actions.add(new ActionItem(1050, icon, getString(R.string.copy_app_info)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(1090, icon, getString(R.string.move)));
            actions.add(new ActionItem(1080, icon, getString(R.string.copy)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(1070, icon, getString(R.string.rename)));
            actions.add(new ActionItem(1060, icon, getString(R.string.delete)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(150, icon, getString(R.string.show_in_explorer)));
            actions.add(new ActionItem(-1, 0, null));

            actions.add(new ActionItem(170, icon, getString(R.string.open_play_store)));
            actions.add(new ActionItem(160, icon, getString(R.string.copy_play_store_link)));

        }

        return actions;
    }

    /**
     * Works only for an APK file, whose mode is 10. The label is the file name, so ".apk" is
     * stripped before editing: "Foo.apk" is offered as "Foo". An empty entry does nothing, and so
     * does one that matches the old name ignoring case, such as "foo". Anything else is passed to
     * renameApk as the new base name.
     */
    private void showRenameDialog() {
        if (appData == null || appData.mode != 10) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename));
        builder.setMessage(getString(R.string.msg_rename_note));

        // No parent is given because the view is placed into the dialog through setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_content, null);

        final EditText input = dialogView.findViewById(R.id.et_content);

        String name = appData.label;
        if (name != null && name.length() > 0) {
            if (name.endsWith(".apk")) {
                name = name.substring(0, name.length() - 4);
            }
            input.setText(name);
            input.setSelection(name.length());
        }

        builder.setView(dialogView);

        final String originalName = name;
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = input.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    // nothing to rename to...should we notify the user though?
                    return;
                }
                if (originalName != null && originalName.equalsIgnoreCase(newName)) {
                    // same name...do nothing...should we notify the user though?
                    return;
                }
                renameApk(originalName, newName);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    /**
     * Acts only for id 0 and reads the package name from appData. When PackageHelper reports
     * failure, the not-found toast is shown.
     */
    private void uninstallApp() {
        if (appInfo != null && appInfo.getId() == 0) {
            PackageHelper helper = new PackageHelper();
            if (!helper.uninstallApp(this, appData.packageName)) {
                showAppNotFoundToast();
            }
        }
    }

    /**
     * Returns while the load task is still running, since apkPath is only known after it finishes.
     * A failure to open the installer shows a toast.
     */
    private void installApp() {
        if (loadTask != null) {
            return;
        }

        PackageHelper helper = new PackageHelper();
        if (!helper.installApk(this, apkPath)) {
            showShortToast(getString(R.string.msg_open_installer_failed));
        }
    }

    private void openPlayStore() {
        if (appData == null) {
            return;
        }

        // appName comes from showAppInfo, so both checks mean the details must have loaded.
        if (appName == null) {
            return;
        }

        openStoreListing(appData.packageName);
    }

    /**
     * Tries the store app's market search first, then the web search page, and shows the not-found
     * toast only when neither resolves. Uri.encode escapes the name, so "My App" becomes
     * "My%20App".
     */
    private void searchPlayStore() {
        if (appName == null) {
            return;
        }

        Intent intent;

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(appName)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(appName)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }

        showAppNotFoundToast();
    }

    /**
     * A tap on the header icon installs an APK file with id 10 and otherwise tries to launch,
     * which only acts for an installed app with id 0.
     */
    private void onAppIconClick() {
        if (appInfo.getId() == 10) {
            installApp();
        } else {
            launchApp();
        }
    }

    /**
     * For installed apps the subtitle holds the package name; onPackageRemoved and
     * finishWithResult compare it with package names.
     */
    private void launchApp() {
        if (appInfo.getId() == 0) {
            PackageHelper helper = new PackageHelper();
            if (!helper.launchApp(this, appInfo.getSubtitle())) {
                showShortToast(getString(R.string.msg_launch_failed_no_intent));
            }
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast carrying the app's own launch intent and
     * label. The icon is attached only when it is a BitmapDrawable. If the package has no launch
     * intent, no broadcast is sent and a different toast says so.
     */
    private void createShortcut() {
        if (appData == null) {
            return;
        }

        String message;
        Intent intent = getPackageManager().getLaunchIntentForPackage(appData.packageName);
        if (intent == null) {
            message = getString(R.string.msg_shortcut_created_no_intent);
        } else {
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appData.label);

            if (appData.icon instanceof BitmapDrawable) {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) appData.icon).getBitmap());
            }

            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(shortcutIntent);

            message = getString(R.string.msg_shortcut_created_, appData.label);
        }

        showShortToast(message);
    }

    /**
     * Needs the component registry and an APK file (mode 10). The snapshot copy is handed over
     * through the ApkDataHolder singleton rather than as an intent extra. It is stored before
     * startActivity, so it is already there when the compare screen starts.
     */
    private void compareWithInstalled() {
        AppComponentProvider provider = ((CoreApplication) getApplication()).getRegistry();
        if (provider == null) {
            return;
        }

        if (appData == null || appData.mode != 10) {
            return;
        }

        PackageSnapshot snapshot = new PackageSnapshot();
        snapshot.copyFrom(appData);

        Intent intent = new Intent(this, provider.getCompareClass());
        ApkDataHolder.getInstance().setApkDataItem(snapshot);
        startActivity(intent);
    }

    /**
     * Saves the header icon as "<package name>.png" in the folder named by app_icon_folder under
     * external storage, creating the folder if needed. Only a BitmapDrawable icon can be saved;
     * any other drawable, a missing appData or a null bitmap reports failure. PNG is lossless, so
     * the quality value 100 has no effect.
     */
    @SuppressLint("StaticFieldLeak")
    private void extractAppIcon() {
        if (iconTask != null) {
            return;
        }

        Drawable drawable = binding.appIcon.getDrawable();
        if (appData != null && drawable instanceof BitmapDrawable) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap == null) {
                        return false;
                    }

                    // The folder is built from the storage root and a string resource, and the
                    // toast later names only that resource.
                    String folderPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + File.separatorChar + getString(R.string.app_icon_folder);

                    File dir = new File(folderPath);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            return false;
                        }
                    }

                    FileOutputStream output = null;
                    try {
                        // The package name makes the file name, so saving the same app again
                        // overwrites its earlier icon.
                        String filePath = dir.getAbsolutePath() + File.separatorChar + appData.packageName + ".png";
                        output = new FileOutputStream(filePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.flush();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // Returns before the toast once the screen is closing; iconTask is then not
                    // cleared, which no longer matters.
                    if (isFinishing()) {
                        return;
                    }

                    String message;
                    if (success) {
                        message = getString(R.string.msg_extract_icon_success, getString(R.string.app_icon_folder));
                    } else {
                        message = getString(R.string.msg_extract_icon_failed);
                    }

                    showShortToast(message);

                    // Cleared only here, so a new extraction is allowed after the result is shown.
                    iconTask = null;
                }
            };

            iconTask = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showShortToast(getString(R.string.msg_extract_icon_failed));
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes the file at appData.sourcePath behind a progress dialog. On success it broadcasts
     * item-update type 5 with the label and path, then finishes; on failure it shows an
     * invalid-data toast and stays open.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteApk() {
        AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (appData == null) {
                    return false;
                }
                return new PackageHelper().deleteFile(appData.sourcePath);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.loading));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (isFinishing()) {
                    return;
                }

                if (result) {
                    // Other screens listening on the same action can drop the entry; this screen's
                    // own updateReceiver also finishes on type 5.
                    Intent intent = new Intent("intent.action.myapk.apk_item_updated");
                    intent.putExtra("apk_item_updated.type", 5);
                    intent.putExtra("apk_item_updated.name", appData.label);
                    intent.putExtra("apk_item_updated.path", apkPath);
                    LocalBroadcastManager.getInstance(AppDetailActivity.this).sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(AppDetailActivity.this, getResources().getString(R.string.msg_invalid_app_data), Toast.LENGTH_SHORT).show();
                }

                // Dismissed last, on the success path as well, after finish has been requested.
                dismissProgress();
            }
        };
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a 48dp square button that shows only an icon. The item is kept as the tag so
     * actionClickListener can dispatch its id.
     */
    private View createActionButton(ActionItem item) {
        ImageButton button = new ImageButton(this);
        int buttonHeight = (int) UiUtils.dpToPx(this, 48f);
        button.setLayoutParams(new LinearLayout.LayoutParams(buttonHeight, buttonHeight));
        button.setImageResource(item.getIconRes());
        ViewBackgrounds.setBorderlessBackground(button);
        button.setOnClickListener(actionClickListener);
        button.setTag(item);
        return button;
    }

    /**
     * Returns "--" for zero or negative times. Otherwise it formats month-day-year with a 12-hour
     * clock and an AM/PM marker, in the device locale. A new formatter is made per call because
     * SimpleDateFormat instances are not thread-safe.
     */
    private String formatDate(long time) {
        if (time <= 0) {
            return "--";
        }

        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Looks up the ImageView by id and does nothing if the layout lacks it; a null icon clears the
     * image.
     */
    private void setImageIcon(int imageViewId, Drawable icon) {
        ImageView view = findViewById(imageViewId);
        if (view != null) {
            if (icon == null) {
                view.setImageDrawable(icon);
            }

            view.setImageDrawable(icon);
        }
    }

    /**
     * Null or empty text shows "--", so a field reads the same whether its data is missing or
     * blank; a missing view is skipped.
     */
    private void setTextOrDash(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(TextUtils.isEmpty(text) ? "--" : text);
        }
    }

    /**
     * Caches label and source path in appName and apkPath, which later actions read. Each count
     * label changes only for a non-empty array, so otherwise the layout text stays. headerColor
     * colours the header, the toolbar scrim and, from Lollipop on, the status bar. The bottom
     * buttons are added last.
     */
    private void showAppInfo(AppDetailText info) {
        if (info == null) {
            return;
        }

        // Stored before the views are filled, because later actions read these fields instead of
        // appData.
        appName = info.label;
        apkPath = info.sourcePath;

        setTextOrDash(binding.appName, info.label);

        setTextOrDash(binding.packageName, info.packageName);

        setTextOrDash(binding.backupAgentName, info.backupAgentName);
        setTextOrDash(binding.mainClassName, info.mainClass);
        setTextOrDash(binding.dataPath, info.dataPath);

        // The size is divided by 1024 before formatting, so 2,097,152 bytes is passed as 2048. The
        // build type name goes on a second line.
        String versionInfo = getString(R.string.version_size_, info.versionName, info.versionCode, UiUtils.formatFileSize(info.size / 1024))
                + "\n" + ApkInfo.getBuildTypeName(info.buildType);
        setTextOrDash(binding.versionText, versionInfo);

        setTextOrDash(binding.installedTime, formatDate(info.installTime));
        setTextOrDash(binding.updatedTime, formatDate(info.updateTime));
        setTextOrDash(binding.nativeLibPath, info.nativeLibPath);
        setTextOrDash(binding.sourcePath, apkPath);
        setTextOrDash(binding.sharedLibPath, ApkInfo.joinStrings(info.sharedLibs));

        setTextOrDash(binding.featureText, ApkInfo.joinFeatureNames(info.features));
        setTextOrDash(binding.permissionText, ApkInfo.joinStrings(info.permissions));
        if (info.permissions != null && info.permissions.length > 0) {
            setTextOrDash(binding.permissionLabel, getString(R.string.permission_q_, info.permissions.length));
        }
        setTextOrDash(binding.activityText, ApkInfo.joinActivityNames(info.activities));
        if (info.activities != null && info.activities.length > 0) {
            setTextOrDash(binding.activityLabel, getString(R.string.activity_q_, info.activities.length));
        }
        setTextOrDash(binding.broadcastText, ApkInfo.joinActivityNames(info.receivers));
        if (info.receivers != null && info.receivers.length > 0) {
            setTextOrDash(binding.receiverLabel, getString(R.string.receiver_q_, info.receivers.length));
        }
        setTextOrDash(binding.serviceText, ApkInfo.joinServiceNames(info.services));
        if (info.services != null && info.services.length > 0) {
            setTextOrDash(binding.serviceLabel, getString(R.string.service_q_, info.services.length));
        }
        setTextOrDash(binding.providerText, ApkInfo.joinProviderNames(info.providers));
        if (info.providers != null && info.providers.length > 0) {
            setTextOrDash(binding.providerLabel, getString(R.string.provider_q_, info.providers.length));
        }

        // The appended newline keeps this text from ever being empty, so the signature field never
        // falls back to "--".
        setTextOrDash(binding.signatureText, ApkInfo.joinSignatures(info.signatures) + "\n" + info.extraInfo);

        setTextOrDash(binding.instrumentationText, ApkInfo.joinInstrumentationNames(info.instrumentations));
        setTextOrDash(binding.targetSdk, ApkInfo.getApiLevelName(info.targetSdk));
        setTextOrDash(binding.minSdk, ApkInfo.getApiLevelName(info.minSdk));

        setImageIcon(R.id.img_app_detail_icon_header, info.icon);

        findViewById(R.id.appbar_header).setBackgroundColor(info.headerColor);
        CollapsingToolbarLayout toolbar = findViewById(R.id.collapse_toolbar);
        toolbar.setContentScrimColor(info.headerColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(info.headerColor);
        }

        // The floating button's scale animates to 1 over 250 ms after a 350 ms delay; the
        // overshoot interpolator passes full size briefly before settling.
        fab.animate().scaleX(1).scaleY(1)
                .setDuration(250)
                .setStartDelay(350)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // Called once per load; a later change rebuilds the row through refreshBottomButtons
        // instead.
        populateBottomButtons();
    }

    /**
     * Renames the file at appData.sourcePath to newName plus ".apk". The background step returns
     * -1 for an empty name and 0 when PackageHelper gives no new path. On success it returns 1 and
     * updates sourcePath, apkPath and label. The path and name views are refreshed in every case,
     * but only success shows a toast and broadcasts item-update type 1.
     */
    @SuppressLint("StaticFieldLeak")
    private void renameApk(final String originalName, final String newName) {

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                if (newName == null || newName.length() < 1) {
                    return -1;
                }

                // With "Bar" typed in the dialog, the file becomes "Bar.apk" in its current
                // folder, and the label shown afterwards is "Bar.apk".
                String fileName = newName + ".apk";
                String renamedPath = new PackageHelper().renameFile(appData.sourcePath, fileName);
                if (renamedPath != null) {
                    appData.sourcePath = renamedPath;
                    apkPath = appData.sourcePath;
                    appData.label = fileName;
                    return 1;
                }

                return 0;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.loading));
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (isFinishing()) {
                    return;
                }

                setTextOrDash(binding.sourcePath, apkPath);
                setTextOrDash(binding.appName, appData.label);

                // A null result counts as failure (0), so neither the toast nor the broadcast
                // happens.
                int renameStatus = result == null ? 0 : result;
                if (renameStatus == 1) {
                    // The quantity 1 picks the singular form; the message is filled with the old
                    // base name.
                    Toast.makeText(AppDetailActivity.this, getResources().getQuantityString(R.plurals.rename_files_, renameStatus, originalName), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent("intent.action.myapk.apk_item_updated");
                    intent.putExtra("apk_item_updated.type", 1);
                    intent.putExtra("apk_item_updated.name", appData.label);
                    intent.putExtra("apk_item_updated.path", apkPath);

                    LocalBroadcastManager.getInstance(AppDetailActivity.this).sendBroadcast(intent);
                }

                dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the screen returned by provider.getFileSaverClass() for save, copy and move. When
     * keepFileName is false the target name is label, separator, version code, separator, version
     * name, with the separator from AppSettings. For example "Foo", 12, "1.2" and "_" give
     * "Foo_12_1.2". Locale.US keeps the version code digits ASCII. When keepFileName is true the
     * name is appName with ".apk" removed.
     */
    private void openFileSaver(boolean zipFirst, boolean keepFileName, boolean removeOriginal) {
        AppComponentProvider provider = ((CoreApplication) getApplication()).getRegistry();
        if (provider == null) {
            return;
        }

        Intent intent = new Intent(this, provider.getFileSaverClass());
        // Extras: source path, target base name, whether to zip first, and whether the original is
        // removed afterwards.
        intent.putExtra("com.core.myapk.ada.apkpi", apkPath);
        intent.putExtra("com.core.app.impl.intent.data.name", keepFileName ? appName.replace(".apk", "") :
                String.format(Locale.US, "%1$s%4$s%2$d%4$s%3$s", appName, appData.versionCode, appData.versionName, AppSettings.getInstance().getSpecialChar()));
        intent.putExtra("com.core.app.impl.intent.data.zip", zipFirst);
        intent.putExtra("com.core.app.impl.intent.data.dac", removeOriginal);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Dispatches a popup or bottom-button id. Save (100) and zip-save (101) build a versioned
     * name, while move (1090) and copy (1080) keep the file name. Of these four, only move removes
     * the original.
     */
    private void onActionSelected(ActionItem action) {
        if (action == null) {
            return;
        }

        switch (action.getId()) {
            case 110:
                sendApk(apkPath);
                break;

            case 111:
                // Zip and send runs through ZipTask, which falls back to sending the plain APK
                // when zipping fails.
                new ZipTask().execute();
                break;

            case 100:
                openFileSaver(false, false, false);
                break;

            case 101:
                openFileSaver(true, false, false);
                break;

            case 1090:
                openFileSaver(false, true, true);
                break;

            case 1080:
                openFileSaver(false, true, false);
                break;

            case 131:
                uninstallApp();
                break;

            case 140:
                installApp();
                break;

            case 120:
                // The path is read from the text shown on screen rather than from appData.
                TextView dataPathView = findViewById(R.id.tv_app_detail_data_path);
                if (dataPathView != null) {
                    String path = dataPathView.getText().toString();
                    openFolder(path);
                }
                break;

            case 121:
                // path: sdcard/Android/data/PKG_NAME/cache
                File extDataPath = getExternalCacheDir();
                if (extDataPath == null) {
                    return;
                }
                // Two parent steps go from the cache folder up to the Android/data folder; the
                // displayed package name is then appended. For example,
                // <storage>/Android/data/<this app>/cache becomes <storage>/Android/data/<shown
                // package>. Any null step leaves without opening anything.
                extDataPath = extDataPath.getParentFile();
                if (extDataPath == null) {
                    return;
                }
                extDataPath = extDataPath.getParentFile();
                if (extDataPath == null) {
                    return;
                }
                TextView pkgNameView = findViewById(R.id.tv_app_detail_package_name);
                if (pkgNameView != null) {
                    String path = extDataPath.getAbsolutePath() + File.separatorChar + pkgNameView.getText();
                    openFolder(path);
                }
                break;

            case 125:
                // Opens the system app-details screen for the package name shown on screen.
                TextView pkgNameView2 = findViewById(R.id.tv_app_detail_package_name);
                if (pkgNameView2 != null) {
                    openAppSettings(pkgNameView2.getText().toString());
                }
                break;

            case 150:
                if (appData == null)
                    return;
                // Opens the folder that holds the file; a path with no parent opens nothing.
                File parentDir = new File(appData.sourcePath).getParentFile();
                if (parentDir != null) {
                    openFolder(parentDir.getAbsolutePath());
                }
                break;

            case 170:
                openPlayStore();
                break;

            case 130:
                searchPlayStore();
                break;

            case 160:
                if (appData == null)
                    return;
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies the store details link for this package to the clipboard, with an
                    // empty clip label.
                    ClipData clip = ClipData.newPlainText("", "https://play.google.com/store/apps/details?id=" + appData.packageName);
                    clipboard.setPrimaryClip(clip);
                    showSnackbar(getString(R.string.msg_copied_to_clipboard));
                }
                break;

            case 1050:
                if (appData == null)
                    return;
                ClipboardManager clipboard2 = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard2 != null) {
                    try {
                        // checksum stays null until a ChecksumTask has finished. Any exception
                        // from describe shows the empty message instead of copying.
                        ClipData clip = ClipData.newPlainText("", appData.describe(this, checksum));
                        clipboard2.setPrimaryClip(clip);
                        showSnackbar(getString(R.string.msg_copied_app_info_to_clipboard));
                    } catch (Exception ignored) {
                        showSnackbar(getString(R.string.msg_empty));
                    }
                }
                break;

            case 1070:
                showRenameDialog();
                break;

            case 1060:
                confirmDelete();
                break;

            case 1000:
                createShortcut();
                break;

            case 1010:
                compareWithInstalled();
                break;

            case 1030:
                // The storage permission is checked first. If it is missing it is requested, and
                // onRequestPermissionsResult calls extractAppIcon once it is granted.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    extractAppIcon();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, COPY_APP_ICON_REQUEST_CODE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * For an installed app, the removal of its own package finishes the screen and returns the
     * package name. For an APK file, removal of the installed copy of the same package sets the
     * weight to 0. That drops compare from the popup and the bottom row, and the row is rebuilt at
     * once.
     */
    private void onPackageRemoved(String pkgName) {
        boolean isInstalledApp = appInfo.getId() == 0;

        if (isInstalledApp) {
            // uninstalled
            if (pkgName.equals(appInfo.getSubtitle())) {
                finishWithResult();
            }
        } else {
            // the installed copy of this apk's package was removed
            if (appData != null && pkgName.equals(appData.packageName)) {
                appInfo.setWeight(0);
                refreshBottomButtons();
            }
        }
    }

    /**
     * The MIME type follows the extension: a ".zip" path is sent as application/zip and anything
     * else as an APK. Returns false and shows a toast when no app can receive it.
     */
    private boolean sendApk(String filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(filePath.endsWith(".zip") ? "application/zip" : "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_STREAM, MediaFiles.getFileUri(this, filePath));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return true;
        } else {
            showAppNotFoundToast();
            return false;
        }

    }

    /**
     * First looks for an app that views the "resource/folder" type on the raw path. If none
     * resolves, it falls back to any viewer for a file Uri from MediaFiles, and then to the
     * not-found toast.
     */
    private void openFolder(String path) {
        Uri uri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "resource/folder");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }

        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fallbackIntent.setDataAndType(MediaFiles.getFileUri(this, path), "*/*");
        if (fallbackIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(fallbackIntent);
            return;
        }

        showAppNotFoundToast();
    }

    /**
     * Opens the system app-details screen for pkgName through a "package:" Uri, or shows the
     * not-found toast if nothing handles it.
     */
    private void openAppSettings(String pkgName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + pkgName));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showAppNotFoundToast();
        }
    }

    /**
     * Zips the APK as a single entry "<name>.apk" into <external cache>/temp/<name>.zip, where
     * name is appName without a trailing ".apk", overwriting any file of that name. The copy runs
     * in 1 KiB chunks. If zipping fails, onPostExecute sends the plain APK instead.
     */
    private class ZipTask extends AsyncTask<Void, Void, Boolean> {

        String zippedFile;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                File cacheDir = getExternalCacheDir();
                if (cacheDir == null) {
                    return false;
                }

                // The zip goes under this app's external cache; a cache dir that is unavailable
                // makes the task fail and send the plain APK.
                String tempDirPath = cacheDir.getAbsolutePath() + "/temp/";
                File tempDir = new File(tempDirPath);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                // An APK file's label is its file name, which already ends in ".apk".
                String baseName = appName.endsWith(".apk") ? appName.substring(0, appName.length() - 4) : appName;
                // For example, appName "Foo.apk" gives "<cache>/temp/Foo.zip" holding the entry
                // "Foo.apk"; a label "Foo" gives the same names.
                zippedFile = tempDirPath + baseName + ".zip";

                FileOutputStream outputStream = new FileOutputStream(zippedFile);
                ZipOutputStream compressedOutputStream = new ZipOutputStream(outputStream);
                ZipEntry entry = new ZipEntry(baseName + ".apk");
                compressedOutputStream.putNextEntry(entry);

                FileInputStream inputStream = new FileInputStream(apkPath);

                byte[] buffer = new byte[1024];
                int bytesRead;

                // read returns -1 at end of file, which ends the copy.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    compressedOutputStream.write(buffer, 0, bytesRead);
                }

                inputStream.close();
                compressedOutputStream.closeEntry();
                compressedOutputStream.close();
                outputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            // Shares progressDialog with the other tasks, and the dialog is dismissed in
            // onPostExecute before sending.
            progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.common_text_zipping));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isFinishing()) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null result sends nothing.
            if (success == null) {
                return;
            }

            String path;
            if (success && zippedFile != null) {
                path = zippedFile;
            } else {
                showLongToast(getString(R.string.toast_error_zipping_to_send));
                path = apkPath;
            }

            sendApk(path);
        }
    }

    /**
     * Computes MD5, SHA-1 and SHA-256 digests of appData.sourcePath in the background. Meanwhile
     * it shows the progress bar found by id and disables the value view. The finished text is kept
     * in checksum for copy-info and shown; with no source path the result is "--".
     */
    private class ChecksumTask extends AsyncTask<Void, Void, CharSequence> {

        ProgressBar progressBar;
        int progressBarId;
        TextView valueView;

        ChecksumTask(int progressBarId, TextView valueView) {
            this.progressBarId = progressBarId;
            this.valueView = valueView;
        }

        @Override
        protected void onPreExecute() {
            progressBar = findViewById(progressBarId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            valueView.setEnabled(false);
            // Null text shows "--" while hashing runs.
            setTextOrDash(valueView, null);
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            if (appData == null || TextUtils.isEmpty(appData.sourcePath)) {
                return "--";
            }
            File file = new File(appData.sourcePath);
            return FileHasher.getFileDigests(file, "MD5", "SHA-1", "SHA-256");
        }

        @Override
        protected void onPostExecute(CharSequence result) {
            if (isFinishing()) {
                return;
            }

            // A null result leaves the previous checksum unchanged, and the view then shows "--".
            if (result != null) {
                checksum = result.toString();
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            setTextOrDash(valueView, result);
            valueView.setEnabled(true);
        }
    }

    /**
     * populateBottomButtons only adds views, so the row is emptied first to avoid duplicate
     * buttons.
     */
    private void refreshBottomButtons() {
        binding.quickActionLayout.removeAllViews();
        populateBottomButtons();
    }

    /**
     * Returns the package name under the pkg_name extra with RESULT_OK and then finishes; with no
     * appInfo it finishes without a result.
     */
    private void finishWithResult() {
        if (appInfo != null) {
            Intent data = new Intent();
            data.putExtra("com.core.app.impl.intent.data.pkg_name", appInfo.getSubtitle());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Needs both appData and appInfo. An installed app gets save, share, system settings and
     * uninstall. An APK file gets compare (only with a non-zero weight), copy store link, share
     * and open store. The ids match the popup's, so onActionSelected handles both.
     */
    private void populateBottomButtons() {
        if (appData == null || appInfo == null) {
            return;
        }

        if (appInfo.getId() == 0) {
            binding.quickActionLayout.addView(createActionButton(new ActionItem(100, R.drawable.ic_save_white_24dp, "")));
            binding.quickActionLayout.addView(createActionButton(new ActionItem(110, R.drawable.ic_share_white_24dp, "")));
            binding.quickActionLayout.addView(createActionButton(new ActionItem(125, R.drawable.ic_info_outline_white_24dp, "")));
            binding.quickActionLayout.addView(createActionButton(new ActionItem(131, R.drawable.ic_delete_white_24dp, "")));
        } else {
            if (appInfo.getWeight() != 0) {
                binding.quickActionLayout.addView(createActionButton(new ActionItem(1010, R.drawable.ic_compare_arrows_white_24dp, "")));
            }
            binding.quickActionLayout.addView(createActionButton(new ActionItem(160, R.drawable.ic_insert_link_white_24dp, "")));
            binding.quickActionLayout.addView(createActionButton(new ActionItem(110, R.drawable.ic_share_white_24dp, "")));
            binding.quickActionLayout.addView(createActionButton(new ActionItem(170, R.drawable.ic_play_store_white_24dp, "")));
        }
    }

    /**
     * Drops anything already queued on handler and loads the ad 500 ms later, so repeated resumes
     * queue only one load.
     */
    private void scheduleAdLoad() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(adLoader, 500);
    }

    /**
     * Keeps the view in adView, which makes onResume resume it instead of scheduling another load.
     * The placeholder text is hidden once an ad has loaded.
     */
    private void loadAd() {
        adView = findViewById(R.id.gg_ad_view_80);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                binding.preAdText.setVisibility(View.GONE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("12A53039B6B37B553FA410CDBE6A5E82")
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Cancels with interruption; a cancelled AsyncTask does not run onPostExecute.
     */
    private void cancelLoadTask() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Replaces any running load with a new one, which builds the details from appInfo off the main
     * thread. A null result means the package or file could not be read, and the not-found dialog
     * is shown. Otherwise the result becomes appData and is displayed. loadTask is cleared
     * afterwards, which lets installApp proceed.
     */
    @SuppressLint("StaticFieldLeak")
    private void startLoadTask() {
        cancelLoadTask();

        loadTask = new AsyncTask<Void, Void, AppDetailText>() {

            @Override
            protected AppDetailText doInBackground(Void... params) {
                PackageHelper helper = new PackageHelper();
                return helper.buildAppInfo(AppDetailActivity.this, appInfo);
            }

            @Override
            protected void onPreExecute() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute(AppDetailText result) {
                if (isFinishing()) {
                    return;
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (result == null) {
                    showNotFoundDialog();
                } else {
                    appData = result;
                    showAppInfo(appData);
                }

                loadTask = null;
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message says the app was uninstalled for id 0 and that the APK was removed otherwise;
     * confirming closes the screen.
     */
    private void showNotFoundDialog() {
        if (appInfo == null) {
            return;
        }

        int messageRes = appInfo.getId() == 0 ?
                R.string.msg_app_uninstalled : R.string.msg_apk_removed;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        };
        showConfirmDialog(getString(messageRes), listener);
    }

    /**
     * Must run after the layout is set; bindListeners uses fab, checksumView and scrollView from
     * here.
     */
    private void bindViews() {
        loadingView = findViewById(R.id.layout_loading);
        fab = findViewById(R.id.fab_action);
        checksumView = findViewById(R.id.tv_checksum);
        scrollView = findViewById(R.id.scroll_view);
        appBarLayout = findViewById(R.id.appbar_header);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionPopup != null && actionPopup.isShowing()) {
                    actionPopup.dismiss();
                } else {
                    showActionPopup();
                }
            }
        });

        checksumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new ChecksumTask that writes into the result view.
                new ChecksumTask(R.id.pb_checksum, binding.checksumResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.img_app_detail_icon_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appInfo != null) {
                    onAppIconClick();
                }
            }
        });

        // Records whether a finger is down; returning false leaves the event to the scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    userScrolling = false;
                } else {
                    userScrolling = true;
                }
                return false;
            }
        });

        // When the content reaches the top with no finger on it, as after a fling, the app bar is
        // expanded again with animation.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY <= 0 && !userScrolling) {
                    appBarLayout.setExpanded(true, true);
                }
            }
        });
    }

    /**
     * Back button handler: closes the popup first and finishes only when no popup is open; does
     * nothing once finishing.
     */
    private void closeActivity() {
        if (isFinishing()) {
            return;
        }

        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        } else {
            finish();
        }
    }

    /**
     * Asks before deleting an APK file (mode 10). numFiles is fixed at 1 to pick the singular
     * plural form, which is filled with the label.
     */
    void confirmDelete() {
        if ((appData == null) || (appData.mode != 10)) {
            return;
        }

        int numFiles = 1;

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteApk();
            }
        };

        String message = getResources().getQuantityString(R.plurals.confirm_delete_files_, numFiles, appData.label);
        showYesNoDialog(message, deleteListener);
    }

    @Override
    public void onBackPressed() {
        // Like the back button, the system back press closes an open popup before leaving.
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        // Without this item the screen shows a toast and finishes before any binding, receiver or
        // task is set up.
        appInfo = getIntent().getParcelableExtra("com.core.app.impl.intent.app_data_temp");

        if (appInfo == null) {
            showShortToast(getString(R.string.msg_invalid_app_data));
            finish();
            return;
        }

        // The binding is created only after the appInfo check; bindViews and bindListeners both
        // depend on this layout.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_app_detail);

        bindViews();

        bindListeners();

        // A system broadcast, so it uses the context receiver, while item updates come through
        // LocalBroadcastManager.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, filter);

        IntentFilter appBroadcastFilter = new IntentFilter("intent.action.myapk.apk_item_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, appBroadcastFilter);

        // Started last, once the views and listeners it feeds exist.
        startLoadTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Interrupts a load still running, so its result is never delivered to the destroyed
        // screen.
        cancelLoadTask();

        // Unregistering throws when onCreate returned early before registering, so the exception
        // is swallowed.
        try {
            unregisterReceiver(packageRemovedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception ignored) {
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops a pending ad load; onResume schedules it again while adView is still null.
        handler.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-checks the permission rather than reading grantResults, then retries the extraction.
        if (requestCode == COPY_APP_ICON_REQUEST_CODE) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                extractAppIcon();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored view state could bring back old checksum text; resetting it to "--" means only
        // a new ChecksumTask shows digests.
        binding.checksumResult.setText("--");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No ad view yet means no load has run, so one is scheduled; after that the existing view
        // is only resumed.
        if (adView == null) {
            scheduleAdLoad();
        } else {
            adView.resume();
        }
    }
}
