package com.core.app.impl.util;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    public static CharSequence getFileDigests(File file, String... filters) {
        if (filters == null) return "--";

        StringBuilder sb = new StringBuilder();
        MessageDigest[] algorithms = new MessageDigest[filters.length];

        int index = 0;
        for (String algorithm : filters) {
            try {
                // Hyphens are stripped before lookup, e.g. "SHA-1" becomes "SHA1". An unknown name
                // leaves a null slot that is shown as "--".
                algorithms[index] = MessageDigest.getInstance(algorithm.replaceAll("-", ""));
            } catch (NoSuchAlgorithmException e) {
                // ignore
                algorithms[index] = null;
            }
            index++;
        }

        CharSequence[] computed = computeDigests(file, algorithms);
        // A missing or unreadable file fails every digest at once, so the whole result is "--".
        if (computed == null || computed.length != filters.length) {
            return "--";
        }
        int i = 0;
        for (String filter : filters) {
            // Each entry is the bold algorithm name, a line break, then the digest. No break
            // follows the last entry.
            sb.append("<b>").append(filter).append("</b>").append("<br>");
            CharSequence cs = computed[i];
            if (cs == null || cs.length() < 1) {
                sb.append("--");
            } else {
                sb.append(cs);
            }
            if (i < filters.length - 1) {
                sb.append("<br>");
            }
            i++;
        }
        return Html.fromHtml(sb.toString());
    }

    private static CharSequence[] computeDigests(File file, MessageDigest... filters) {
        if (filters == null) {
            return null;
        }

        InputStream input;
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // ignore
            return null;
        }

        CharSequence[] digests = new CharSequence[filters.length];
        byte[] bytes = new byte[8192];

        try {
            int count;
            // The file is read once, and each block feeds every digest.
            while ((count = input.read(bytes)) > 0) {
                for (MessageDigest filter : filters) {
                    if (filter != null) {
                        filter.update(bytes, 0, count);
                    }
                }
            }

            for (int i = 0; i < filters.length; i++) {
                MessageDigest filter = filters[i];
                if (filter != null) {
                    byte[] array = filter.digest();
                    // BigInteger drops leading zero bytes, so the hex string is left-padded with
                    // zeros to the digest's own length, two digits per byte.
                    digests[i] = String.format("%" + array.length * 2 + "s", new BigInteger(1, array).
                            toString(16)).replace(' ', '0');
                }
            }

            return digests;
        } catch (IOException e) {
            // ignore
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
