package com.soldanex.app.getapk;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName, String label, boolean system) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), new byte[4096]);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private MainActivity startHome() throws Exception {
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getHomeClass());
        final MainActivity home = Screens.start(intent);
        Screens.waitFor(() -> Screens.rows(home).size() == 3);
        return home;
    }

    @Test
    public void listsInstalledAppsWithTheirCount() throws Exception {
        install("org.example.notes", "Alpha Notes", false);
        install("org.example.camera", "Beta Camera", true);

        MainActivity home = startHome();

        List<String> rows = Screens.rows(home);
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Alpha Notes | org.example.notes")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Beta Camera | System | org.example.camera")));
        assertEquals("3 apps", Screens.text(home, R.id.tv_filter_info));
    }
}
