/*
 * Small file helpers: checking a directory for subdirectories, comparing paths, asking the media
 * scanner to index one file, and building a Uri for a file.
 */
package com.core.app.impl.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public class MediaFiles {

    public static boolean hasSubdirectories(File file) {
        if (file == null) return false;

        if (!file.canRead()) return false;

        // listFiles returns null when the directory cannot be listed, which counts as having no
        // subdirectories.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        return null != files && files.length > 0;
    }

    public static void scanMediaFile(final Context context, String filePath) {
        // Null or empty paths are skipped; the scan runs with no MIME type and no completion
        // callback.
        if (!TextUtils.isEmpty(filePath))
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    public static boolean isSimpleFileName(String filePath) {
        // Only a forward slash counts as a separator.
        return !filePath.contains("/");
    }

    public static boolean isParentDirectory(String filePath, String directory) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Both sides are absolute but not canonical, so relative paths resolve against the working
        // directory and .. segments are not collapsed.
        return parent != null && parent.getAbsolutePath().equals(new File(directory).getAbsolutePath());
    }

    public static Uri getFileUri(Context context, String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, a content Uri comes from FileProvider under the authority
            // packageName.provider, which must be declared for this package; older versions get a
            // plain file Uri.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                    new File(filePath));
        } else {
            return Uri.fromFile(new File(filePath));
        }
    }
}
