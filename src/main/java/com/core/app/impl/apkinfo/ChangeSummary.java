/*
 * Holds counts of added and removed items plus a display summary, and turns the counts into a
 * short HTML snippet such as "[+3][-1]", each part in its own font color. The summary and the
 * counts are kept separately: getSummary returns only what setSummary stored, or "--" when nothing
 * was set.
 */
package com.core.app.impl.apkinfo;

import android.text.Html;
import android.text.TextUtils;

import java.util.Locale;

public class ChangeSummary {
    private int addedCount;
    private int removedCount;
    private CharSequence summary;
    public CharSequence getSummary() {
        if (summary == null) {
            return "--";
        }
        return summary;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public void setRemovedCount(int removedCount) {
        this.removedCount = removedCount;
    }

    public boolean hasChanges() {
        return addedCount > 0 || removedCount > 0;
    }

    /**
     * Only positive counts are shown. With 3 added and 0 removed the result holds just "[+3]", and
     * when neither count is positive it is null. Html.fromHtml parses the markup into styled text.
     */
    public CharSequence buildHtmlSummary() {
        if (hasChanges()) {
            StringBuilder sb = new StringBuilder();
            if (addedCount > 0) {
                String str = String.format(Locale.US,
                                           "[+%1$s]",
                                           addedCount);
                sb.append("<font color='")
                        .append("#43A047")
                        .append("'>")
                        .append(str)
                        .append("</font>");
            }
            if (removedCount > 0) {
                String str = String.format(Locale.US,
                                           "[-%1$s]",
                                           removedCount);
                sb.append("<font color='")
                        .append("#E53935")
                        .append("'>")
                        .append(str)
                        .append("</font>");
            }
            if (!TextUtils.isEmpty(sb.toString())) {
                return Html.fromHtml(sb.toString());
            }
        }
        return null;
    }
}
