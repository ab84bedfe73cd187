/*
 * Splash screen. onCreate shows a version label and posts launchRunnable to run 790 ms later. That
 * runnable opens the home activity named by the application registry with a fade transition, then
 * finishes this activity. onDestroy clears the handler, so a pending launch cannot run after the
 * screen is gone.
 */
package com.core.app.impl.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.AppComponentProvider;
import com.core.app.impl.CoreApplication;

public class WelcomeActivity extends BaseActivity {

    private Handler handler;

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            AppComponentProvider provider = ((CoreApplication)getApplication()).getRegistry();
            // With no registry nothing is started, and the splash screen stays open.
            if (provider != null) {
                startActivity(new Intent(WelcomeActivity.this, provider.getHomeClass()));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                finish();
            }
        }
    };

    public WelcomeActivity() {
        // Handler() binds to the looper of the thread that constructs the activity.
        this.handler = new Handler();
    }

    @Override
    protected boolean useThemeOnCreate() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Version
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.version_name_, "1.3.2"));

        handler.postDelayed(launchRunnable, 790L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }
}
