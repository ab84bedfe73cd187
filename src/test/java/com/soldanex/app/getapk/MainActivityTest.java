/*
 * Drives the home screen and its helpers under Robolectric, with apps faked as zero-filled files
 * in the cache whose PackageInfo is registered in the shadow package manager. Each screen test
 * installs its apps and starts the home activity through startHome(), which waits in settle(). It
 * then acts through clicks, popup taps and search queries, and reads the list back through
 * labels() and expect(). The prefs file "st" holds the chosen sort under "sort" and the filter
 * under "ft"; a test that writes them must load AppSettings again before starting the screen. The
 * last tests call the sort comparator, the component filter, the formatters, the loader, the
 * settings and the popup directly.
 */
package com.soldanex.app.getapk;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.CoreApplication;
import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.apkinfo.TaskState;
import com.core.app.impl.apkinfo.ScanItem;
import com.core.app.impl.loader.AppInfoLoader;
import com.core.app.impl.settings.AppSettings;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.view.LinePopupWindow;
import com.core.app.impl.view.action.ActionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen gives every row of these short lists room to be laid out at once, which row()
 * and marked() need: they take the i-th text of Screens.rows and the i-th child of the list as the
 * same row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {

    /**
     * The Robolectric application; startHome casts it to CoreApplication to reach the registry,
     * and its cache directory holds the fake APK files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        // AppSettings is process-wide and outlives each test's application: load this test's
        // empty prefs.
        AppSettings.getInstance().loadPrefs(app);
    }

    /**
     * Builds an app whose size comes from a real file of kb * 1024 zero bytes, so kb 4 gives a
     * 4096-byte file that the rows show as "Size: 4KB", with version "2.4"; install and update
     * times stay 0 unless the caller sets them.
     */
    private PackageInfo app(String packageName, String label, boolean system, int kb) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), new byte[kb * 1024]);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2." + kb;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM alone sets whether the row carries "System" and whether the system filter
        // keeps the app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk.getPath();
        return info;
    }

    private void install(PackageInfo info) {
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Four apps whose labels, packages, install and update times and sizes each give another order. */
    private void installFour() throws Exception {
        // Index i gives Alpha (package c, 2KB, times 3000/200000), Beta (a, 6KB, 1000/300000),
        // Gamma (b, 4KB, 4000/100000) and Delta (d, 8KB, 2000/400000); by update time, newest
        // first, that is Delta, Beta, Alpha, Gamma, the order the screen starts in.
        long[][] times = {{3000, 200000}, {1000, 300000}, {4000, 100000}, {2000, 400000}};
        String[] labels = {"Alpha", "Beta", "Gamma", "Delta"};
        String[] packages = {"org.example.c", "org.example.a", "org.example.b", "org.example.d"};
        int[] kb = {2, 6, 4, 8};
        for (int i = 0; i < 4; i++) {
            // i == 2 makes Gamma the only system app, which the filter, selection and store-link
            // tests rely on.
            PackageInfo info = app(packages[i], labels[i], i == 2, kb[i]);
            info.firstInstallTime = times[i][0];
            info.lastUpdateTime = times[i][1];
            install(info);
        }
    }

    /**
     * Starts the class the registry names as home, not MainActivity by name, and returns only once
     * its list has loaded.
     */
    private MainActivity startHome() throws Exception {
        Intent intent = new Intent(app, ((CoreApplication) app).getRegistry().getHomeClass());
        MainActivity home = Screens.start(intent);
        settle(home);
        return home;
    }

    /** Waits for the list's load to end and lays out the rows. */
    private static void settle(Activity home) throws Exception {
        // Both must hold: the loading layout gone and the filter info showing something other than
        // "--"; the 500 ms idle then lets the rows lay out.
        Screens.waitFor(() -> home.findViewById(R.id.layout_loading).getVisibility() == View.GONE
                && !Screens.text(home, R.id.tv_filter_info).equals("--"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The labels of the test's apps in list order. */
    private static String labels(Activity home) {
        // The "org.example" filter drops ad rows and the one package the counts include that this
        // test did not install; the starting screen gives "Delta,Beta,Alpha,Gamma".
        return Screens.rows(home).stream().filter(r -> r.contains("org.example"))
                .map(MainActivityTest::label).collect(Collectors.joining(","));
    }

    private static String label(String row) {
        // A row reads "N. Label | ...", so the label runs from after the first space up to the
        // first " |": "2. Beta | org.example.a | 2.6  Size: 6KB" gives "Beta".
        return row.substring(row.indexOf(' ') + 1, row.indexOf(" |"));
    }

    /**
     * Depth-first search for the first visible TextView whose whole text equals the given text;
     * hidden views and partial matches are skipped, and null means none was found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the visible view showing the text, e.g. a popup's row. */
    private static void tap(View root, String text) {
        // Idling first lets a popup or dialog opened by the last click create its rows before the
        // search; the text is the assertion message when nothing matches, and the idle after lets
        // the tap's effects run.
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The front view of the app's row, which takes its taps. */
    private static View row(Activity home, String label) {
        // Matching ". Label |" keeps "Alpha" from matching a row such as "Alpha Notes"; the child
        // at the same index is taken, so the row must be laid out.
        List<String> rows = Screens.rows(home);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(". " + label + " |")) {
                // view_fg is the part that takes clicks and long clicks; the ad test shows an ad
                // row's view_fg starts nothing when tapped.
                return ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(i).findViewById(R.id.view_fg);
            }
        }
        throw new AssertionError(label + " not in " + rows);
    }

    /**
     * Clicks a view by id and runs what the click posted to the main looper before returning.
     */
    private static void click(Activity home, int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsInstalledAppsWithTheirCount() throws Exception {
        // Sorted by size, as a user chose before: each row shows label, package, version and size.
        app.getSharedPreferences("st", Context.MODE_PRIVATE).edit().putInt("sort", 1005).commit();
        // The prefs were written after freshSettings loaded them, so they must be loaded again for
        // the screen to start sorted by size.
        AppSettings.getInstance().loadPrefs(app);
        install(app("org.example.notes", "Alpha Notes", false, 4));
        install(app("org.example.camera", "Beta Camera", true, 2));

        MainActivity home = startHome();

        // Dropping everything up to the first space removes the row number, leaving label, an
        // optional "System" marker, package, and version with size.
        List<String> rows = Screens.rows(home).stream().filter(r -> r.contains("org.example"))
                .map(r -> r.substring(r.indexOf(' ') + 1)).collect(Collectors.toList());
        // Smallest first puts the 2KB camera before the 4KB notes; each version follows app()'s
        // "2." + kb.
        assertEquals(Arrays.asList("Beta Camera | System | org.example.camera | 2.2  Size: 2KB",
                "Alpha Notes | org.example.notes | 2.4  Size: 4KB"), rows);
        assertEquals("All", Screens.text(home, R.id.tv_filter));
        // Two apps are installed but the count is 3, so the count includes one other package; four
        // apps likewise give "5 apps".
        assertEquals("3 apps", Screens.text(home, R.id.tv_filter_info));
        assertEquals("Size", Screens.text(home, R.id.tv_sort));
        assertEquals("Smallest", Screens.text(home, R.id.tv_sort_info));
    }

    @Test
    public void pullToRefreshShowsAnAppInstalledSince() throws Exception {
        installFour();
        MainActivity home = startHome();
        PackageInfo epsilon = app("org.example.e", "Epsilon", false, 2);
        // 500000 is later than Delta's 400000, so Epsilon must come first under the default
        // newest-update sort.
        epsilon.lastUpdateTime = 500000;
        install(epsilon);

        // A pull ends in the refresh layout calling its listener, the list fragment, once the
        // spinner's view animation ends; Robolectric runs no view animation, so call it here.
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentByTag("frag_tag")).onRefresh();
        // The refresh reads the package manager again: the four apps, Epsilon and the other
        // package give "6 apps".
        expect(home, "Epsilon,Delta,Beta,Alpha,Gamma");
        assertEquals("6 apps", Screens.text(home, R.id.tv_filter_info));
    }

    @Test
    public void eachSortOrdersTheListAndIsKept() throws Exception {
        installFour();
        MainActivity home = startHome();
        // Each entry holds the popup text tapped, the code saved under "sort", the expected order
        // and the header text; "Size (smallest)" saves 1005 and gives Alpha 2KB, Gamma 4KB, Beta
        // 6KB, Delta 8KB.
        String[][] sorts = {
                {"Name (A–Z)", "0", "Alpha,Beta,Delta,Gamma", "Name A - Z"},
                {"Name (Z–A)", "1", "Gamma,Delta,Beta,Alpha", "Name Z - A"},
                {"Package name (A–Z)", "10", "Beta,Gamma,Alpha,Delta", "Package A - Z"},
                {"Package name (Z–A)", "11", "Delta,Alpha,Gamma,Beta", "Package Z - A"},
                {"Install date (newest)", "1010", "Gamma,Alpha,Delta,Beta", "Installed time Newest"},
                {"Install date (oldest)", "1020", "Beta,Delta,Alpha,Gamma", "Installed time Oldest"},
                {"Update date (newest)", "1011", "Delta,Beta,Alpha,Gamma", "Updated time Newest"},
                {"Update date (oldest)", "1021", "Gamma,Alpha,Beta,Delta", "Updated time Oldest"},
                {"Size (smallest)", "1005", "Alpha,Gamma,Beta,Delta", "Size Smallest"},
                {"Size (biggest)", "1006", "Delta,Beta,Gamma,Alpha", "Size Biggest"}};
        for (String[] sort : sorts) {
            // The sort popup is opened anew each round, since a tap on one of its rows closes it.
            click(home, R.id.lo_sort);
            tap(home.getWindow().getDecorView(), sort[0]);
            expect(home, sort[2]);
            assertEquals(sort[3], Screens.text(home, R.id.tv_sort) + " " + Screens.text(home, R.id.tv_sort_info));
            // Reading "st" directly checks that the choice reached the prefs, not only
            // AppSettings; -1 means the key is missing.
            assertEquals(Integer.parseInt(sort[1]), app.getSharedPreferences("st", Context.MODE_PRIVATE).getInt("sort", -1));
        }
    }

    @Test
    public void filterShowsSystemOrOtherAppsAndIsKept() throws Exception {
        installFour();
        MainActivity home = startHome();
        // Each entry holds the popup text, the code saved under "ft", the expected labels and the
        // header text; Gamma alone is a system app, so the system filter counts 1, while the
        // non-system count of 4 includes the other package.
        String[][] filters = {
                {"System apps", "2", "Gamma", "System 1 app"},
                {"Non-system apps", "1", "Delta,Beta,Alpha", "Non-system 4 apps"},
                {"All apps", "0", "Delta,Beta,Alpha,Gamma", "All 5 apps"}};
        for (String[] filter : filters) {
            click(home, R.id.lo_filter);
            tap(home.getWindow().getDecorView(), filter[0]);
            expect(home, filter[2]);
            // settle waits again for loading to end before the header count is read.
            settle(home);
            assertEquals(filter[3], Screens.text(home, R.id.tv_filter) + " " + Screens.text(home, R.id.tv_filter_info));
            assertEquals(Integer.parseInt(filter[1]), app.getSharedPreferences("st", Context.MODE_PRIVATE).getInt("ft", -1));
        }
    }

    @Test
    public void quickSearchByNameOrPackageOnSubmit() throws Exception {
        installFour();
        MainActivity home = startHome();
        click(home, R.id.ib_search);
        SearchView search = home.findViewById(R.id.search_view);
        // The query is upper case and submitted, so matching must ignore case to find Alpha.
        search.setQuery("ALPHA", true);
        expect(home, "Alpha");
        // Without submit the list keeps the last result; the looper is run first so anything the
        // text change posted has taken effect.
        search.setQuery("org.example.d", false);
        shadowOf(Looper.getMainLooper()).idle();
        expect(home, "Alpha");
        // Submitted, the package name alone matches Delta, whose label does not contain it.
        search.setQuery("org.example.d", true);
        expect(home, "Delta");

        // Tapping the search button again closes the search and brings back the whole list in the
        // default order.
        click(home, R.id.ib_search);
        expect(home, "Delta,Beta,Alpha,Gamma");
    }

    @Test
    public void aSearchThatMatchesNothingShowsTheEmptyMessage() throws Exception {
        installFour();
        MainActivity home = startHome();
        click(home, R.id.ib_search);
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("no such app", true);
        // A single row remains, the empty message rather than any app.
        until(() -> Screens.rows(home).size() == 1);
        assertEquals(Arrays.asList("Nothing to show"), Screens.rows(home));
    }

    @Test
    public void advancedSearchJoinsConditionsWithAndInAGroupAndOrAcrossGroups() throws Exception {
        // Alpha has CAMERA and service Sync, Beta CAMERA only, Gamma receiver Boot, Delta service
        // Sync only; only Alpha meets both conditions of the first group and only Gamma the
        // second, so Alpha and Gamma are expected.
        PackageInfo alpha = app("org.example.c", "Alpha", false, 2);
        alpha.requestedPermissions = new String[]{"android.permission.CAMERA"};
        alpha.services = new ServiceInfo[]{service("org.example.c", "org.example.Sync")};
        PackageInfo beta = app("org.example.a", "Beta", false, 2);
        beta.requestedPermissions = new String[]{"android.permission.CAMERA"};
        PackageInfo gamma = app("org.example.b", "Gamma", false, 2);
        gamma.receivers = new ActivityInfo[]{activity("org.example.b", "org.example.Boot")};
        PackageInfo delta = app("org.example.d", "Delta", false, 2);
        delta.services = new ServiceInfo[]{service("org.example.d", "org.example.Sync")};
        for (PackageInfo info : new PackageInfo[]{alpha, beta, gamma, delta}) {
            install(info);
        }
        MainActivity home = startHome();
        click(home, R.id.ib_search);
        click(home, R.id.ib_search_advance);
        // The advanced search is a dialog fragment found by its tag, and its condition rows live
        // in its own recycler view.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AdvancedSearchDialog");
        View root = dialog.getView();
        RecyclerView conditions = root.findViewById(R.id.recycler_view);

        // [permission CAMERA AND service org.example.Sync] OR [receiver org.example.Boot]
        value(conditions, 0, "android.permission.CAMERA");
        // AND adds a second condition row to the same group; that row's condition is then changed
        // through its tv_condition popup.
        tap(root, "AND");
        conditions.getChildAt(1).findViewById(R.id.tv_condition).performClick();
        tap(root, "Has service");
        value(conditions, 1, "org.example.Sync");
        // OR starts a new group with a third row.
        tap(root, "OR");
        conditions.getChildAt(2).findViewById(R.id.tv_condition).performClick();
        tap(root, "Has receiver");
        // The value is lower case while the receiver is named org.example.Boot, so Gamma is found
        // only if receiver matching ignores case.
        value(conditions, 2, "org.example.boot");
        // Adding the third row must leave the second row's chosen condition as it was.
        assertEquals("Has service", ((TextView) conditions.getChildAt(1).findViewById(R.id.tv_condition)).getText().toString());
        root.findViewById(R.id.ib_done).performClick();
        // A second tap searches again before the first search has ended.
        root.findViewById(R.id.ib_done).performClick();

        // The result text is read from the dialog's own window, which stays open after the search.
        View window = dialog.getDialog().getWindow().getDecorView();
        until(() -> find(window, "2 apps found") != null);
        // Two searches were started back to back; neither may leave its progress dialog showing
        // once results are in.
        assertTrue("a progress dialog stays", ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        List<String> found = Arrays.asList(labels(home).split(","));
        // The order of results is not checked, so the labels are sorted before comparing.
        found.sort(null);
        assertEquals(Arrays.asList("Alpha", "Gamma"), found);
        assertNotNull(find(window, "2 apps found"));
    }

    /**
     * Builds a bare service entry with only package and class name set; activity() does the same
     * for activities and receivers.
     */
    private static ServiceInfo service(String packageName, String name) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = packageName;
        info.name = name;
        return info;
    }

    private static ActivityInfo activity(String packageName, String name) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = name;
        return info;
    }

    private static void value(RecyclerView conditions, int row, String value) {
        // Idling first lets a row just added by AND or OR be bound, so the child at that index
        // exists before its value field is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) conditions.getChildAt(row).findViewById(R.id.auto_tv_value)).setText(value);
    }

    @Test
    public void tappingARowOpensItsDetailsAndAnUninstallDropsTheRow() throws Exception {
        installFour();
        MainActivity home = startHome();
        // A plain tap on Beta's row opens the detail screen for a result.
        row(home, "Beta").performClick();

        Intent detail = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the app's task state under this extra: label as title,
        // package as subtitle, and the system flag.
        TaskState state = detail.getParcelableExtra("com.core.app.impl.intent.app_data_temp");
        assertEquals(0, state.getId());
        assertEquals("Beta", state.getTitle());
        assertEquals("org.example.a", state.getSubtitle());
        assertFalse(state.isSystemApp());

        // A RESULT_OK with the package name under this extra makes the list drop that package, as
        // after an uninstall; the count falls from 5 to 4.
        shadowOf(home).receiveResult(detail, Activity.RESULT_OK,
                new Intent().putExtra("com.core.app.impl.intent.data.pkg_name", "org.example.a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        expect(home, "Delta,Alpha,Gamma");
        assertEquals("4 apps", Screens.text(home, R.id.tv_filter_info));
    }

    /**
     * Collects, in list order, the labels of rows whose selection mark is visible; like row(), it
     * takes child i and row text i as the same row.
     */
    private static List<String> marked(Activity home) {
        List<String> marked = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.iv_selected);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                marked.add(label(Screens.rows(home).get(i)));
            }
        }
        return marked;
    }

    @Test
    public void selectionModeCountsPicksSelectsAllAndCancels() throws Exception {
        installFour();
        MainActivity home = startHome();
        // A long press starts selection mode with that row picked.
        row(home, "Beta").performLongClick();
        settle(home);
        assertEquals("1 selected", Screens.text(home, R.id.tv_multiple_count));
        row(home, "Alpha").performClick();
        settle(home);
        assertEquals("2 selected", Screens.text(home, R.id.tv_multiple_count));
        // Marks come back in list order, Delta, Beta, Alpha, Gamma, so Beta precedes Alpha.
        assertEquals(Arrays.asList("Beta", "Alpha"), marked(home));
        // Select all picks every row, the other package too, giving 5; a second tap clears all
        // picks.
        click(home, R.id.ib_select_all);
        assertEquals("5 selected", Screens.text(home, R.id.tv_multiple_count));
        click(home, R.id.ib_select_all);
        assertEquals("0 selected", Screens.text(home, R.id.tv_multiple_count));
        row(home, "Gamma").performClick();
        click(home, R.id.ib_cancel);
        settle(home);
        // Cancel hides the view switcher and clears every mark.
        assertEquals(View.GONE, home.findViewById(R.id.view_switcher).getVisibility());
        assertEquals(new ArrayList<String>(), marked(home));

        // Cancel from a search's results, with nothing picked there, shows the whole list again.
        row(home, "Beta").performLongClick();
        click(home, R.id.ib_search);
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("gamma", true);
        expect(home, "Gamma");
        click(home, R.id.ib_cancel);
        expect(home, "Delta,Beta,Alpha,Gamma");
    }

    @Test
    public void searchWhileSelectingKeepsThePicks() throws Exception {
        // Non-system apps only; a search lists system apps too, and a system app picked there stays.
        app.getSharedPreferences("st", Context.MODE_PRIVATE).edit().putInt("ft", 1).commit();
        // Loading the saved filter makes the non-system view active from the start, so Gamma is
        // hidden.
        AppSettings.getInstance().loadPrefs(app);
        installFour();
        MainActivity home = startHome();
        row(home, "Alpha").performLongClick();
        click(home, R.id.ib_search);
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("gamma", true);
        expect(home, "Gamma");
        // Gamma, hidden by the filter, is picked from the search results.
        row(home, "Gamma").performClick();
        click(home, R.id.ib_search);
        // After the search closes Gamma is listed and still marked beside Alpha, so the count is
        // 2.
        expect(home, "Delta,Beta,Alpha,Gamma");
        settle(home);
        assertEquals("2 selected", Screens.text(home, R.id.tv_multiple_count));
        assertEquals(Arrays.asList("Alpha", "Gamma"), marked(home));
    }

    /** Long-presses the first app's row, taps the others', then picks the action from the actions popup. */
    private static void act(MainActivity home, String action, String... labels) throws Exception {
        // The first label's long press starts selection and the rest are added by plain taps;
        // settle lets the count bar lay out before its actions button is clicked.
        row(home, labels[0]).performLongClick();
        for (int i = 1; i < labels.length; i++) {
            row(home, labels[i]).performClick();
        }
        settle(home);
        click(home, R.id.tv_multiple_actions);
        tap(home.getWindow().getDecorView(), action);
    }

    private static List<String> packages(Intent saver) {
        // The saver receives the picked apps as parcelable AppEntry2 items; only their packages
        // are compared.
        List<AppEntry2> items = saver.getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items");
        return items.stream().map(AppEntry2::getPackageName).collect(Collectors.toList());
    }

    @Test
    public void batchSaveHandsTheSelectionToTheFileSaver() throws Exception {
        installFour();
        MainActivity home = startHome();
        // Picking Beta then Alpha gives packages a then c, and this action asks for a zipped
        // batch.
        act(home, "Zip and save as", "Beta", "Alpha");
        Intent saver = shadowOf(home).getNextStartedActivity();
        assertEquals(FileSaverDialog.class.getName(), saver.getComponent().getClassName());
        assertTrue(saver.getBooleanExtra("com.core.app.impl.intent.data.zip", false));
        assertTrue(saver.getBooleanExtra("com.core.app.impl.intent.data.is_batch", false));
        assertEquals(Arrays.asList("org.example.a", "org.example.c"), packages(saver));
        // Running an action leaves selection mode.
        assertEquals(View.GONE, home.findViewById(R.id.view_switcher).getVisibility());

        act(home, "Save as", "Delta");
        saver = shadowOf(home).getNextStartedActivity();
        // With a default of true the check fails if the extra is missing, so "Save as" must set
        // zip to false.
        assertFalse(saver.getBooleanExtra("com.core.app.impl.intent.data.zip", true));
        assertEquals(Arrays.asList("org.example.d"), packages(saver));
    }

    private void handle(String action, String type) {
        // Registers a fake share activity for the action and MIME type, so resolving the share
        // intent finds a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity("org.example.share", "org.example.share.Share");
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), info);
    }

    @Test
    public void batchSendSharesTheSelectedApks() throws Exception {
        handle(Intent.ACTION_SEND_MULTIPLE, "*/*");
        installFour();
        MainActivity home = startHome();
        act(home, "Send", "Beta", "Alpha");
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Each picked APK is sent as a content URI under the app's provider authority; Beta's
        // package a comes first.
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (Uri uri : streams) {
            assertEquals("app.util.getapk.provider", uri.getAuthority());
        }
        assertTrue(streams.toString(), streams.get(0).getPath().endsWith("org.example.a.apk"));
    }

    @Test
    public void storeLinksAreSharedAfterAskingWhenSystemAppsAreIncluded() throws Exception {
        handle(Intent.ACTION_SEND, "text/plain");
        installFour();
        MainActivity home = startHome();
        act(home, "Share Play Store link", "Alpha");
        // The text for one app is its label, a newline and its store page link with the package as
        // id.
        String alpha = "Alpha\nhttps://play.google.com/store/apps/details?id=org.example.c";
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Gamma is a system app, so a confirmation dialog comes first and nothing starts until its
        // positive button is clicked.
        act(home, "Share Play Store link", "Gamma", "Alpha");
        assertNull(shadowOf(home).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entries are joined by a blank line, Alpha before Gamma although Gamma was picked first,
        // which is their list order.
        assertEquals(alpha + "\n\nGamma\nhttps://play.google.com/store/apps/details?id=org.example.b",
                shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backStepsOutOfPopupQueryAndSelectionThenLeaves() throws Exception {
        installFour();
        MainActivity home = startHome();
        row(home, "Alpha").performLongClick();
        click(home, R.id.ib_search);
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("lta", true);
        expect(home, "Delta");
        click(home, R.id.lo_sort);
        // The sort popup is now open over a search result and a selection.
        assertNotNull(find(home.getWindow().getDecorView(), "Name (A–Z)"));

        // Each back press undoes one layer: first the popup, then the search, then selection mode,
        // and only then does the activity finish.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(home.getWindow().getDecorView(), "Name (A–Z)"));
        assertTrue(home.findViewById(R.id.search_view).isShown());
        home.onBackPressed();
        settle(home);
        assertFalse(home.findViewById(R.id.search_view).isShown());
        // Leaving the search keeps the pick made before it.
        assertEquals("1 selected", Screens.text(home, R.id.tv_multiple_count));
        home.onBackPressed();
        settle(home);
        assertEquals(View.GONE, home.findViewById(R.id.view_switcher).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void appIconOpensSettings() throws Exception {
        MainActivity home = startHome();
        click(home, R.id.ib_app_icon);
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h5000dp")
    public void adRowsSitAtTheirSlotsStayEmptyAndIgnoreTaps() throws Exception {
        // Packages p10 to p38 give 29 apps; with the other package the list holds 30 apps and 3 ad
        // rows, 33 in all.
        for (int i = 10; i < 39; i++) {
            install(app("org.example.p" + i, "App " + i, false, 1));
        }
        MainActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Scrolling comes to rest, which asks the ad rows to load; the stand-in serves no ad.
        list.smoothScrollBy(0, 10);
        settle(home);
        List<String> rows = Screens.rows(home);
        assertEquals(33, rows.size());
        // Ad rows sit every 12 rows from index 4.
        for (int slot : new int[]{4, 16, 28}) {
            assertEquals("Ad", rows.get(slot));
        }
        // The row numbers count apps only.
        assertTrue(rows.get(5).startsWith("5. "));
        // Two ad rows come before index 17, so it holds app 16; three come before index 32, so it
        // holds app 30, the last.
        assertTrue(rows.get(17).startsWith("16. "));
        assertTrue(rows.get(32).startsWith("30. "));
        // Index 16 is an ad row; tapping it must start no activity.
        list.getChildAt(16).findViewById(R.id.view_fg).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void sortComparatorsIgnoreCaseAndKeepTies() {
        // A case-sensitive order would put "Banana" before "apple"; sort 0 puts apple first, so it
        // ignores case, while sort 10 compares packages, b after a.
        AppEntry2 apple = entry("org.example.b", "apple");
        AppEntry2 banana = entry("org.example.a", "Banana");
        assertTrue(apple.compareWithSortOrder(banana, 0) < 0);
        assertTrue(apple.compareWithSortOrder(banana, 10) > 0);
        // Both entries have zero times and sizes, so these sorts tie and give 0 instead of falling
        // back to another key; 7 also gives 0.
        for (int sort : new int[]{1010, 1021, 1005, 7}) {
            assertEquals(0, apple.compareWithSortOrder(banana, sort));
        }
        // Labels differing only in case tie under sort 0 even though the packages differ.
        assertEquals(0, entry("org.example.x", "Apple").compareWithSortOrder(apple, 0));
    }

    private static AppEntry2 entry(String packageName, String title) {
        AppEntry2 entry = new AppEntry2();
        entry.setPackageName(packageName);
        entry.setTitle(title);
        return entry;
    }

    /**
     * Wraps one condition of the given type, with the value as its name, in group 0, the shape
     * filter() takes.
     */
    private static SparseArray<List<ScanItem>> groups(int type, String value) {
        ScanItem item = new ScanItem(type, "");
        item.setName(value);
        SparseArray<List<ScanItem>> groups = new SparseArray<>();
        groups.put(0, new ArrayList<>(Arrays.asList(item)));
        return groups;
    }

    @Test
    public void filterMatchesEachComponentTypeIgnoringCase() throws Exception {
        PackageInfo info = app("org.example.c", "Alpha", false, 2);
        info.activities = new ActivityInfo[]{activity("org.example.c", "org.example.Main")};
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "org.example.c";
        provider.name = "org.example.Files";
        provider.authority = "org.example.files";
        info.providers = new ProviderInfo[]{provider};
        info.receivers = new ActivityInfo[]{activity("org.example.c", "org.example.Boot")};
        info.services = new ServiceInfo[]{service("org.example.c", "org.example.Sync")};
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        install(info);
        AppEntry2 alpha = entry("org.example.c", "Alpha");
        // Each value matches, ignoring case and as a part, one component installed above: the
        // activity Main, the permission CAMERA, the provider Files, the receiver Boot and the
        // service Sync.
        Object[][] conditions = {{0, "example.MAIN"}, {5, "permission.camera"}, {10, "Files"}, {15, "boot"}, {20, "Sync"}};
        for (Object[] condition : conditions) {
            int type = (Integer) condition[0];
            assertTrue("type " + type, alpha.filter(app, groups(type, (String) condition[1])));
            // org.example.Other names no component, so every type must reject it.
            assertFalse("type " + type, alpha.filter(app, groups(type, "org.example.Other")));
        }
        // An unknown type never holds, no condition at all always does, and a removed app matches nothing.
        assertFalse(alpha.filter(app, groups(99, "boot")));
        assertTrue(alpha.filter(app, new SparseArray<>()));
        assertFalse(entry("org.example.gone", "Gone").filter(app, groups(5, "")));
    }

    @Test
    public void sizesAndTimesReadAsTheRowsShowThem() {
        // formatFileSize takes kilobytes: below 1024 it prints KB, and 1536 / 1024 = 1.5 prints
        // with two decimals as MB.
        assertEquals("1023KB", UiUtils.formatFileSize(1023));
        assertEquals("1.50MB", UiUtils.formatFileSize(1536));
        // formatRelativeTime takes seconds since the epoch, so the current time is divided by
        // 1000; 301 s ago reads 5 minutes and 3660 s reads 1 hour.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Just now", UiUtils.formatRelativeTime(app, now - 30));
        assertEquals("5 minutes ago", UiUtils.formatRelativeTime(app, now - 5 * 60 - 1));
        assertEquals("1 hour ago", UiUtils.formatRelativeTime(app, now - 61 * 60));
        // A time long past is printed as a full date instead of a relative one.
        assertEquals("01/02/1970", UiUtils.formatRelativeTime(app, 36 * 3600));
    }

    @Test
    public void appInfoLoaderFillsEveryEntryAcrossItsThreeParts() throws Exception {
        List<AppEntry2> entries = new ArrayList<>();
        // Sizes cycle through 1, 2 and 3 KB and each entry has its own times, so a value put on
        // the wrong entry would show; titles start null, so the loader must fill them.
        for (int i = 0; i < 31; i++) {
            PackageInfo info = app("org.example.p" + i, "App " + i, false, 1 + i % 3);
            info.firstInstallTime = i;
            info.lastUpdateTime = 1000 + i;
            install(info);
            entries.add(entry("org.example.p" + i, null));
        }
        // An entry whose package is not installed keeps its title.
        entries.add(entry("org.example.gone", "Old"));

        // The list passed in comes back, and its entries are read below to check they were filled.
        assertEquals(entries, AppInfoLoader.getInstance().loadAppInfo(app, entries));
        for (int i = 0; i < 31; i++) {
            AppEntry2 entry = entries.get(i);
            assertEquals("App " + i, entry.getTitle());
            assertEquals(new File(app.getCacheDir(), "org.example.p" + i + ".apk").getPath(), entry.getApkPath());
            // Size is in kilobytes: the file of 1 + i % 3 KB reads back as that number.
            assertEquals(1 + i % 3, entry.getSize());
            assertEquals("2." + (1 + i % 3), entry.getVersionName());
            assertEquals(i, entry.getInstallTime());
            assertEquals(1000 + i, entry.getUpdateTime());
        }
        assertEquals("Old", entries.get(31).getTitle());
    }

    @Test
    public void settingsKeepTheirValuesUntilTheNextStart() {
        AppSettings settings = AppSettings.getInstance();
        settings.loadPrefs(app);
        // Fresh prefs give the defaults: newest update first, all apps, popup animation on.
        assertEquals(1011, settings.getSort());
        assertEquals(0, settings.getFilter());
        assertTrue(settings.isPopupAnim());
        settings.setSort(1006);
        settings.setFilter(2);
        settings.setPopupAnim(false);
        settings.savePrefs(app);
        // Changes after saving touch only memory; loading again must bring back what was saved.
        settings.setSort(0);
        settings.setFilter(0);
        settings.setPopupAnim(true);

        settings.loadPrefs(app);
        assertEquals(1006, settings.getSort());
        assertEquals(2, settings.getFilter());
        assertFalse(settings.isPopupAnim());
    }

    @Test
    public void popupRowsAnswerTapsOnceOpenAndReportTheirIndex() throws Exception {
        MainActivity home = startHome();
        List<String> picked = new ArrayList<>();
        // The popup is built directly on the home activity and shown anchored to the sort header.
        LinePopupWindow popup = new LinePopupWindow(home);
        popup.setOnActionItemClickedListener((index, item) -> picked.add(index + " " + item.getTitle()));
        // The middle item has id -1, no icon and an empty title; it still counts in the index, so
        // Second reports 2.
        popup.show(home.findViewById(R.id.lo_sort), Arrays.asList(new ActionItem(7, 0, "First"),
                new ActionItem(-1, null, ""), new ActionItem(9, 0, "Second")));
        // show() returns before the popup opens; it opens once the looper runs.
        assertFalse(popup.isShowing());
        // Taps are dropped until it has opened.
        find(popup, "Second").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isShowing());
        assertEquals(new ArrayList<>(), picked);

        find(popup, "Second").performClick();
        // The report and the removal come only after the closing delay, so the looper runs 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("2 Second"), picked);
        assertNull(popup.getParent());

        // A tap beside the rows closes it and reports nothing.
        popup.show(home.findViewById(R.id.lo_sort), Arrays.asList(new ActionItem(7, 0, "First")));
        // Idling 300 ms lets the popup open, so the tap below is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        popup.findViewById(R.id.view_bg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(popup.getParent());
        assertEquals(1, picked.size());

        // Shown again from the lower half of the screen, the rows sit above the line only.
        popup.show(home.findViewById(R.id.recycler_view), Arrays.asList(new ActionItem(7, 0, "First")));
        // The rows' layout rules show where they sit: above view_line, with no rule placing them
        // below it.
        RelativeLayout.LayoutParams rows = (RelativeLayout.LayoutParams) popup.findViewById(R.id.scroll_view_content).getLayoutParams();
        assertEquals(R.id.view_line, rows.getRule(RelativeLayout.ABOVE));
        assertEquals(0, rows.getRule(RelativeLayout.BELOW));
    }

    /** Waits until the condition holds, or 10 s; the caller's assertion then tells what is wrong. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // A timed-out wait surfaces as an AssertionError from Screens.waitFor and is swallowed
        // here; other exceptions from the condition still propagate.
        try {
            Screens.waitFor(condition);
        } catch (AssertionError timedOut) {
            // reported by the assertion that follows
        }
    }

    private static void expect(Activity home, String labels) throws Exception {
        // Waits for the labels to match, then asserts, so a timeout fails showing both the
        // expected and the actual list.
        until(() -> labels(home).equals(labels));
        assertEquals(labels, labels(home));
    }

}
