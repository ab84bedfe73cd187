/*
 * Base activity that every screen extends. onCreate applies the stored theme id before the window
 * is built. onPostResume hands subclasses a point where dialogs can be shown safely. The remaining
 * methods wrap AlertDialog, Toast, Snackbar, the store intent and the input method service, so
 * screens share the same look and the same fallbacks.
 */
package com.core.app.impl.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.util.getapk.R;

import com.core.app.impl.settings.AppSettings;

/**
 * Base class of every screen. It applies the theme chosen in settings and offers the dialogs,
 * toasts, snackbars and keyboard helpers the screens share.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Theme id n (1 to 6, as in AppSettings.getThemeName) uses the style at index n - 1.
     */
    private static final int[] THEMES = {R.style.AppTheme_T1, R.style.AppTheme_T2,
            R.style.AppTheme_T3, R.style.AppTheme_T4, R.style.AppTheme_T5, R.style.AppTheme_T6};

    /**
     * Returning false keeps the theme from the manifest.
     */
    protected boolean useThemeOnCreate() {
        return true;
    }

    /**
     * Called on every resume, once the fragment state is no longer saved, so dialogs can be shown.
     */
    protected void onResumeFolderCheck() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds the window decor.
        if (useThemeOnCreate()) {
            // getInstance is non-null here because CoreApplication.onCreate runs before any
            // activity is created. Example: theme 3 selects AppTheme_T3, while 0 or 7 select
            // AppTheme_T1.
            int theme = AppSettings.getInstance().getTheme();
            // Unknown ids fall back to the first theme, as getThemeName does.
            setTheme(theme >= 1 && theme <= THEMES.length ? THEMES[theme - 1] : THEMES[0]);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after the activity and its fragments have resumed, so a dialog shown from the hook
        // is not lost to saved state.
        onResumeFolderCheck();
    }

    /**
     * OK calls yes; Cancel only closes the dialog.
     */
    public void showYesNoDialog(CharSequence message, DialogInterface.OnClickListener yes) {
        // A null Cancel listener still dismisses the dialog on tap. Back and a touch outside also
        // dismiss it without calling yes.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, yes)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Like showYesNoDialog, but Back and a touch outside do not close it, so only its buttons do
     * (the detail screen's not-found dialog finishes the screen on OK).
     */
    public void showConfirmDialog(CharSequence message, DialogInterface.OnClickListener ok) {
        // With cancelling turned off, the OK and Cancel buttons are the only ways out. Cancel
        // closes the dialog without any callback.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, ok)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    public void showAppNotFoundToast() {
        // Also the last fallback of openStoreListing when neither listing intent resolves.
        showShortToast(getString(R.string.toast_no_app));
    }

    public void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showSnackbar(CharSequence message) {
        makeSnackbar(message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Stays until its OK action is tapped, like BaseDialog.showMessage.
     */
    public void showSnackbarOk(CharSequence message) {
        // The indefinite duration keeps the snackbar up until it is dismissed, rather than timing
        // out.
        Snackbar snackbar = makeSnackbar(message, Snackbar.LENGTH_INDEFINITE);
        // A no-op listener is still needed for the OK button to appear. Snackbar dismisses
        // itself when its action is clicked.
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snackbar.show();
    }

    /**
     * Same look as BaseDialog.showSnackbar: white text on black.
     */
    private Snackbar makeSnackbar(CharSequence message, int duration) {
        // Anchored on the content frame, so any screen can call this after setContentView.
        // Snackbar walks up from that view to find a parent to attach to.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);
        // The id comes from the design library's snackbar layout. The null check keeps the black
        // background even if the text view is not found.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }
        return snackbar;
    }

    /**
     * Tries the market: scheme first, then the web listing in any browser, then shows the
     * not-found toast.
     */
    public void openStoreListing(String packageName) {
        // The candidates are tried in order, each with the package name appended. The first one
        // some installed app can handle is started, and the rest are skipped.
        for (String listing : new String[]{"market://details?id=", "https://play.google.com/store/apps/details?id="}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listing + packageName));
            // Resolved before starting, because startActivity throws ActivityNotFoundException
            // when nothing matches.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        }
        showAppNotFoundToast();
    }

    public void hideKeyboard() {
        // getCurrentFocus is null when nothing has focus, which sends forceHideKeyBoard to the
        // decor view.
        forceHideKeyBoard(getCurrentFocus());
    }

    /**
     * Any view of this window will do; with none the decor view's token is used.
     */
    public void forceHideKeyBoard(View focused) {
        View view = focused != null ? focused : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token is used. Flag 0, unlike HIDE_IMPLICIT_ONLY, also hides a keyboard
        // the user opened explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
