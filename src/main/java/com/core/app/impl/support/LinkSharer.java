/*
 * Builds an implicit Intent, either a plain-text share or a mail to compose, and passes it to
 * start. start launches it, or shows the no-app toast when nothing can handle it.
 */
package com.core.app.impl.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.util.getapk.R;

/**
 * Hands text to other apps: a plain-text share, or a mail to write.
 */
public class LinkSharer {

    public void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    /**
     * Opens a mail composer addressed to "to", with the subject and body filled in.
     */
    public void sendMail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the recipient
        // travels in the URI rather than in an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    private void start(Context context, Intent intent) {
        // Resolved first, because startActivity throws when no activity matches.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.toast_no_app), Toast.LENGTH_SHORT).show();
        }
    }
}
