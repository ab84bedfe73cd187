/*
 * Assorted UI helpers: dp and color conversions, theme color lookups, size and relative-time
 * formatting, status bar coloring, slot index arithmetic, and small null-tolerant list and boolean
 * checks.
 */
package com.core.app.impl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;

import app.util.getapk.R;

import com.core.app.impl.list.folder.ListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UiUtils {

    public static float dpToPx(Context context, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getThemeAttrColor(Context context, int attr) {
        int[] attrs = new int[]{attr};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        // Gives 0 when the attribute does not resolve to a color.
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    public static int getAppPrimaryColor(Context context, String packageName) {
        try {
            PackageManager manager = context.getPackageManager();
            Resources resources = manager.getResourcesForApplication(packageName);
            // Resolves colorPrimary declared in the target package's own resources.
            int colorPrimaryAttr = resources.getIdentifier("colorPrimary", "attr", packageName);
            int[] colorAttr = new int[]{colorPrimaryAttr, android.R.attr.colorPrimary};
            Resources.Theme appTheme = resources.newTheme();
            // The theme is taken from the package's launcher activity, so a package with no launch
            // intent returns 0.
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) return 0;
            int themeId = manager.getActivityInfo(launchIntent.getComponent(), 0).theme;
            appTheme.applyStyle(themeId, false);
            TypedArray typedArray = appTheme.obtainStyledAttributes(colorAttr);
            // Only index 0, the package's own attribute, is read.
            int color = typedArray.getColor(0, 0);
            typedArray.recycle();
            return color;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String formatFileSize(long length) {
        if (length < 1024) {
            // Example: 512 gives 512KB and 1536 gives 1.50MB, using the locale's decimal
            // separator.
            return length + "KB";
        } else {
            return String.format(Locale.getDefault(), "%1$.2fMB", length * 1.0f / 1024);
        }
    }

    public static String formatDate(long time, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(time));
    }

    public static String formatRelativeTime(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        // timestamp is in seconds, hence the multiplication by 1000; a future timestamp makes diff
        // negative and reads as just now.
        long diff = now - timestamp * 1000;
        if (diff - DateUtils.MINUTE_IN_MILLIS <= 0) {
            return context.getString(R.string.just_now);
        }
        if (diff - DateUtils.HOUR_IN_MILLIS <= 0) {
            int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
            // Example: 5 minutes and 30 seconds ago truncates to 5 minutes.
            return context.getResources().getQuantityString(R.plurals.minute_ago_, minutes, minutes);
        }
        if (diff - DateUtils.DAY_IN_MILLIS <= 0) {
            int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
            // Under 12 hours shows a count, e.g. 90 minutes gives 1 hour; from 12 to 24 hours the
            // calendar day decides between today and yesterday.
            if (hours < 12) {
                return context.getResources().getQuantityString(R.plurals.hour_ago_, hours, hours);
            }
            if (DateUtils.isToday(timestamp * 1000)) {
                return context.getString(R.string.today);
            } else {
                return context.getString(R.string.yesterday);
            }
        }
        // Anything older than one day shows as a date in the MM/dd/yyyy pattern.
        return formatDate(timestamp * 1000, "MM/dd/yyyy");
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null && activity.getWindow() != null) {
            // setStatusBarColor exists only from Lollipop on; earlier versions do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(color);
            }
        }
    }

    public static boolean isColorLight(int color) {
        // Weighted luminance with Rec. 709 coefficients, truncated: white gives 255 and pure green
        // 182, both light; pure blue gives 18, dark.
        return (int) (Color.red(color) * 0.2126 + Color.green(color) * 0.7152 + Color.blue(color) * 0.0722) > 128;
    }

    /**
     * 位置4,或之后 (index + slots - 4) 为12的倍数的位置
     */
    public static boolean isSkippedSlot(int index, int slots) {
        if (index == 4) return true;

        if (index > 4) {
            // Example: with slots 0, indices 4, 16 and 28 are skipped; with slots 2, indices 4, 14
            // and 26.
            return (index + slots - 4) % 12 == 0;
        }

        return false;
    }

    public static int getNextIndex(int index) {
        int next = index + 1;
        if (next < 5) return next;
        // Example: index 3 gives 4, index 4 gives 4 again, index 16 gives 15 and index 28 gives
        // 26.
        int skipped = (next - 5) / 12;
        return next - (skipped + 1);
    }

    public static boolean isAvailable(Context context) {
        return false;
    }

    public static boolean nullToDefaultAnd(Boolean o1, boolean o2) {
        if (o1 == null) {
            return o2;
        } else {
            // Once o1 is known this is o1 && o2; a null o1 acts as true.
            return o1 ? o2 : o1;
        }
    }

    public static boolean isNotEmpty(List<?> list) {
        return null != list && list.size() > 0;
    }

    public static int countIncomplete(List<? extends ListItem> list) {
        if (UiUtils.isNotEmpty(list)) {
            int count = 0;
            for (ListItem o : list) {
                // Counts the items whose priority is anything other than 100; null or empty lists
                // give 0.
                count += o.getPriority() == 100 ? 0 : 1;
            }
            return count;
        }
        return 0;
    }

}
