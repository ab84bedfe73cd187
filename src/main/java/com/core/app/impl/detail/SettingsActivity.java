/*
 * Builds the settings screen. After setContentView, initViews binds each row of the layout to an
 * action: theme picker, APK folder choice or reset, popup animation toggle, filename separator
 * editor, feedback mail and about screen. Values are read from and written to the AppSettings
 * singleton. updatePopupStatus and updateSeparatorDesc redraw the two status labels after a
 * change. Choosing a folder needs the storage write permission; the request uses code 110, and
 * onRequestPermissionsResult calls selectApkFolder again once it is granted.
 */
package com.core.app.impl.detail;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;
import com.core.app.impl.dialog.ColorPickerDialog;
import com.core.app.impl.dialog.FolderSelectDialog;
import com.core.app.impl.util.ApkInfo;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.support.LinkSharer;

public class SettingsActivity extends BaseActivity
{

    // Views
    private TextView separatorDesc;
    /**
     * Both labels are looked up in initViews before their update methods first run.
     * updatePopupStatus writes to popupAnimStatus without a null check, so the layout must contain
     * that view.
     */
    private TextView popupAnimStatus;

    /**
     * Set when selectApkFolder could not show the folder dialog because isStateSaved() was true.
     * onResumeFolderCheck then retries. A successful show clears it.
     */
    private boolean pendingFolderDialog;

    /**
     * The feedback row calls this with an empty body, so only the address and subject are filled
     * in.
     */
    public void sendFeedback(String to, String subject, String body) {
        LinkSharer sharer = new LinkSharer();
        sharer.sendMail(this, to, subject, body);
    }

    private void initViews() {
        // Current theme
        TextView tvCurrentTheme = findViewById(R.id.tv_current_theme);
        // Each lookup in this method is null-checked, so a layout without a given row just leaves
        // that action out.
        if (tvCurrentTheme != null) {
            tvCurrentTheme.setText(getString(R.string.current_theme_, AppSettings.getInstance().getThemeName(this)));
        }

        // Back
        View vBack = findViewById(R.id.ib_back);
        if (vBack != null) {
            vBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Feedback
        View vFeedback = findViewById(R.id.tv_feedback);
        if (vFeedback != null) {
            vFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedback(getString(R.string.andat_mail),
                            getString(R.string.feedback_sbj), "");
                }
            });
        }

        // About
        View vAbout = findViewById(R.id.tv_about);
        if (vAbout != null) {
            vAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAbout();
                }
            });
        }

        // Location
        View row = findViewById(R.id.lo_select_apk_folder);
        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked on each click, so a grant made while the screen is open is seen on
                    // the next click.
                    int permission = ActivityCompat.checkSelfPermission(SettingsActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        // App has permission
                        selectApkFolder();
                    } else {
                        // Runtime permission requests exist only from API 23; below that, a
                        // missing permission leads to no request here. Code 110 is the value that
                        // onRequestPermissionsResult matches.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    110);
                        }
                    }
                }
            });
        }

        // Theme
        row = findViewById(R.id.lo_select_theme);
        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTheme();
                }
            });
        }

        // Reset folder
        row = findViewById(R.id.tv_reset_bak_folder);
        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetBackupFolder();
                }
            });
        }

        // Popup menu
        row = findViewById(R.id.lo_popup_menu);
        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the in-memory flag and redraws the label at once. The value is written
                    // out later by savePopupAnim in onPause.
                    boolean popupAnim = AppSettings.getInstance().isPopupAnim();
                    AppSettings.getInstance().setPopupAnim(!popupAnim);
                    updatePopupStatus();
                }
            });
        }

        // My APK app, shown only when it is not installed
        row = findViewById(R.id.lo_my_apk);
        if (row != null) {
            // Checked once, when the views are built. An install made while this screen is open
            // does not hide the row until initViews runs again.
            boolean installed = ApkInfo.isPackageInstalled(getPackageManager(),
                    "com.andatsoft.myapk.fwa");
            if (installed) {
                row.setVisibility(View.GONE);
            } else {
                row.setVisibility(View.VISIBLE);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStoreListing("com.andatsoft.myapk.fwa");
                    }
                });
            }
        }

        // Popup menu
        popupAnimStatus = findViewById(R.id.tv_popup_anim_status);
        // Must come after the lookup above, because updatePopupStatus writes into popupAnimStatus.
        updatePopupStatus();

        // Filename Character
        separatorDesc = findViewById(R.id.tv_filename_separator_character_desc);
        updateSeparatorDesc();
        row = findViewById(R.id.lo_filename_character);
        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilenameCharacterDialog();
                }
            });
        }
    }

    private void selectTheme() {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.show(getSupportFragmentManager(), "SelectColorDialog");
    }

    private void showFilenameCharacterDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.filename_separator_character));
        alertDialogBuilder.setMessage(getString(R.string.msg_enter_separator_character));

        // Inflated with a null parent, because the dialog supplies the container through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_default_filename_character, null);
        final EditText et = dialogView.findViewById(R.id.et_content);
        et.setText(AppSettings.getInstance().getSpecialChar());
        // Puts the cursor after the current value, so typing appends to it.
        et.setSelection(et.getText().length());
        alertDialogBuilder.setView(dialogView);

        // These no-op listeners still make the builder create both buttons. The positive one is
        // rewired after show().
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // getButton only returns buttons once the dialog has been created, so the rewiring below
        // must follow this call.
        final AlertDialog alertDialog = alertDialogBuilder.show();

        // Replace the positive button handler so that an invalid value keeps the dialog open
        View btOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btOK != null) {
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String separator = et.getText().toString();

                    // An empty field falls back to "-": clearing it and pressing OK stores "-". A
                    // value rejected by isSimpleFileName only changes the message and returns, so
                    // the dialog stays open with the text kept.
                    if (TextUtils.isEmpty(separator)) {
                        separator = "-";
                    }

                    if (!MediaFiles.isSimpleFileName(separator)) {
                        alertDialog.setMessage(getString(R.string.msg_invalid_character));
                        return;
                    }

                    AppSettings.getInstance().setSpecialChar(getApplicationContext(), separator);
                    updateSeparatorDesc();
                    alertDialog.dismiss();
                }
            });
        }

    }

    private void resetBackupFolder() {
        showYesNoDialog(getString(R.string.msg_reset_def_folder),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder is reset by storing null. This runs from the dialog listener,
                        // not from the row click.
                        AppSettings.getInstance().setBakFolder(getApplicationContext(), null);
                    }
                });
    }

    private void updatePopupStatus() {
        popupAnimStatus.setText(AppSettings.getInstance().isPopupAnim()
                ? getString(R.string.enabled) : getString(R.string.disabled));
    }

    private void updateSeparatorDesc() {
        if (separatorDesc != null) {
            separatorDesc.setText(getString(R.string.current_value_,
                    AppSettings.getInstance().getSpecialChar()));
        }
    }

    private void initDefaults() {

    }

    private void openAbout() {
        // The about screen class comes from the application registry. With no registry, the click
        // does nothing.
        AppComponentProvider provider = ((CoreApplication)getApplication()).getRegistry();
        if (provider != null) {
            startActivity(new Intent(this, provider.getAboutClass()));
        }
    }

    private void selectApkFolder() {
        boolean deferDialog = false;

        // After onSaveInstanceState, showing a fragment dialog throws IllegalStateException, so in
        // that state the show is postponed instead.
        if (!getSupportFragmentManager().isStateSaved()) {
            FolderSelectDialog dialog = new FolderSelectDialog();
            dialog.show(getSupportFragmentManager(), "MusicFolderDialog");
            deferDialog = false;
        } else {
            deferDialog = true;
        }

        // Written on both paths: a deferral sets the retry flag and a successful show clears it.
        pendingFolderDialog = deferDialog;
    }

    @Override
    protected void onResumeFolderCheck() {
        super.onResumeFolderCheck();

        // The retry repeats the same state check, so a still-saved state keeps the request
        // pending.
        if (pendingFolderDialog) {
            selectApkFolder();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, whose findViewById calls search it.
        setContentView(R.layout.activity_setting);

        initViews();
        initDefaults();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so a toggled popup animation flag is written out when the user
        // leaves the screen.
        AppSettings.getInstance().savePopupAnim(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reads the permission state again rather than grantResults. A denial leaves the screen
        // unchanged.
        if (requestCode == 110) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                selectApkFolder();
            }
        }
    }
}
