/*
 * Computes several message digests of one file in a single read and formats them as styled text.
 * getFileDigests resolves each requested name to a MessageDigest and hands the array to
 * computeDigests. computeDigests streams the file once through every digest and returns
 * zero-padded lowercase hex per slot. getFileDigests then pairs each hex string with its bold
 * algorithm name, one entry per line.
 */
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

    public static CharSequence getFileDigests(File file, String... algorithmNames) {
        // A null name list gives -- at once.
        if (algorithmNames == null) return "--";

        StringBuilder sb = new StringBuilder();
        MessageDigest[] digests = new MessageDigest[algorithmNames.length];

        int index = 0;
        for (String algorithmName : algorithmNames) {
            try {
                // Hyphens are removed before lookup, so SHA-256 is requested as SHA256; the
                // display keeps the name as given.
                digests[index] = MessageDigest.getInstance(algorithmName.replaceAll("-", ""));
            } catch (NoSuchAlgorithmException e) {
                // ignore
                digests[index] = null;
            }
            // Unknown algorithms keep a null slot, so indices stay aligned with algorithmNames and
            // that entry prints as --.
            index++;
        }

        CharSequence[] computed = computeDigests(file, digests);
        // A file that cannot be opened or read gives -- for the whole result.
        if (computed == null || computed.length != algorithmNames.length) {
            return "--";
        }
        int i = 0;
        for (String algorithmName : algorithmNames) {
            sb.append("<b>").append(algorithmName).append("</b>").append("<br>");
            CharSequence hex = computed[i];
            if (hex == null || hex.length() < 1) {
                sb.append("--");
            } else {
                sb.append(hex);
            }
            // <br> goes between entries only, never after the last one.
            if (i < algorithmNames.length - 1) {
                sb.append("<br>");
            }
            i++;
        }
        return Html.fromHtml(sb.toString());
    }

    private static CharSequence[] computeDigests(File file, MessageDigest... digests) {
        if (digests == null) {
            return null;
        }

        InputStream input;
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // ignore
            return null;
        }

        CharSequence[] hexDigests = new CharSequence[digests.length];
        byte[] bytes = new byte[8192];

        try {
            int count;
            // Each 8 KB chunk is fed to every digest, so the file is read once however many
            // algorithms are asked for.
            while ((count = input.read(bytes)) > 0) {
                for (MessageDigest digest : digests) {
                    if (digest != null) {
                        digest.update(bytes, 0, count);
                    }
                }
            }

            for (int i = 0; i < digests.length; i++) {
                MessageDigest digest = digests[i];
                if (digest != null) {
                    // digest() completes the hash and resets the digest object; a 32-byte hash
                    // becomes 64 hex characters.
                    byte[] hash = digest.digest();
                    // BigInteger drops leading zero bytes, so the hex string is left-padded with
                    // zeros to the digest's own length, two digits per byte.
                    hexDigests[i] = String.format("%" + hash.length * 2 + "s", new BigInteger(1, hash).
                            toString(16)).replace(' ', '0');
                }
            }

            return hexDigests;
        } catch (IOException e) {
            // ignore
            return null;
        } finally {
            try {
                // The stream is closed on success and on read failure alike.
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
