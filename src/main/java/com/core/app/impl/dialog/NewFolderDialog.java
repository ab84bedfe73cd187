/*
 * Asks for a folder name and creates that folder under a parent path passed in the fragment
 * arguments. The confirm button runs the name check, then makes the folder and reports it to
 * FolderCreatedListener. Cancel, a created folder and a failed creation all close the dialog.
 * setFolderCreatedListener must be called before the dialog resumes, or the dialog dismisses
 * itself.
 */
package com.core.app.impl.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util.getapk.R;

import com.core.app.impl.detail.BaseActivity;
import com.core.app.impl.util.UiUtils;

import java.io.File;

public class NewFolderDialog extends BaseDialog {
    private FolderCreatedListener listener;

    private EditText nameInput;

    private TextView statusView;

    private ImageButton cancelButton;

    private ImageButton confirmButton;


    public interface FolderCreatedListener {
        void onFolderCreated(File folder);
    }

    /**
     * Returns 1 for a null or empty name, 2 for more than 50 characters and 10 otherwise;
     * createFolder handles 10 through its default branch. For example, "Photos" gives 10 and a
     * 51-character name gives 2.
     */
    private int validateName(String name) {
        if (name != null) {
            if (name.length() < 1) {
                return 1;
            }
            if (name.length() > 50) {
                return 2;
            }
            return 10;
        }
        return 1;
    }

    /**
     * Read from the arguments in onCreate. It is null when no arguments were given, and then every
     * creation fails.
     */
    private String parentPath;

    /**
     * mkdirs also creates missing parent folders, and it returns false when the folder already
     * exists, so an existing name counts as a failure here.
     */
    private File makeDirectory(String name) {
        if (parentPath == null) {
            return null;
        }
        File newFolder = new File(parentPath, name);
        if (newFolder.mkdirs()) {
            return newFolder;
        }
        return null;
    }

    private void createFolder(String name) {
        int result = validateName(name);
        // Invalid names keep the dialog open and show a message. Only a valid name goes on to
        // create the folder and reach dismiss().
        switch (result) {
            case 1:
                statusView.setText(getString(R.string.msg_folder_name_invalid));
                statusView.setTextSize(14);
                return;
            case 2:
                statusView.setText(getString(R.string.msg_folder_name_too_long_,
                        50));
                statusView.setTextSize(14);
                return;
            default:
                break;
        }

        File folder = makeDirectory(name);

        // A created folder is reported to the listener, while a failure shows a toast instead;
        // either way the dialog closes below.
        if (folder != null) {
            if (listener != null) {
                listener.onFolderCreated(folder);
            }
        } else {

            Toast.makeText(getActivity(), getString(R.string.msg_failed_to_create_folder),
                    Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Callers must pass the parent folder path under this key.
            parentPath = arguments.getString("com.core.app.impl.intent.data.fd_path");
        }
    }

    public void setFolderCreatedListener(FolderCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_new_folder;
    }

    @Override
    protected void initViews() {
        statusView = findView(R.id.tv_status);
        nameInput = findView(R.id.et_content);
        cancelButton = findView(R.id.ib_cancel);
        confirmButton = findView(R.id.ib_done);
        View headerView = findView(R.id.lo_header);
        if(headerView != null) {
            headerView.setBackgroundColor(UiUtils
                    .getThemeAttrColor(getActivity(), R.attr.colorPrimary));
        }

    }

    @Override
    protected void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text goes to createFolder with any leading or trailing spaces kept.
                CharSequence name = nameInput.getText();
                createFolder(name.toString());
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard left open by the name field before the fragment finishes dismissing.
        Context context = getActivity();
        if(context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            activity.hideKeyboard();
        }
        super.onDismiss(dialog);

    }

    @Override
    public void onResume() {
        super.onResume();
        // With no listener, for example after the system rebuilds the fragment, the dialog closes
        // instead of creating a folder that nobody is told about.
        if(listener == null) {
            dismiss();
        }

    }

}
