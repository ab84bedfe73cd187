/*
 * Turns a source string into the 32-character lowercase hex MD5 digest that keys the image
 * loader's cache and tasks.
 */
package com.core.app.impl.imageloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoaderUtils {
    public static String md5(String string) {
        if(string!=null && !"".equals(string)){
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = digest.digest(string.getBytes());
                StringBuilder sb = new StringBuilder();
                for(byte b : bytes) {
                    // OR-ing 0x100 forces three hex digits, so substring keeps both low digits
                    // with any leading zero: byte 0x0A gives 10a, kept as 0a.
                    sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                return "";
            }
        }
        return "";
    }

    // Logging is disabled.
    public static void log(String msg){
    }
}
