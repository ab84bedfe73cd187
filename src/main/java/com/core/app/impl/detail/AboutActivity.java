/*
 * About screen: inflates its layout, shows the version and the publisher text from the subclass,
 * and closes when the back button is tapped.
 */
package com.core.app.impl.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.getapk.R;

/**
 * About screen: the app icon, name and version, and the publisher the app's subclass names.
 */
public abstract class AboutActivity extends BaseActivity {

    /**
     * Subclasses supply the text for tv_publisher. It is read once per onCreate.
     */
    public abstract String getPublisherName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Same version text as the splash screen.
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.version_name_, "1.3.2"));

        TextView tvPublisher = findViewById(R.id.tv_publisher);
        tvPublisher.setText(getPublisherName());

        // The back button finishes this screen, returning to whichever screen started it.
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
