/*
 * Static helpers for package lookup, connectivity checks and request signing. generateChecksum
 * reads its key from PreferenceStore, so the embedding app must store the merchant key first.
 */
package com.dalrinex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException for unknown packages, which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * HMAC-SHA256 of the string, keyed with the stored merchant key, as lowercase hex.
     */
    public static String generateChecksum(Context context, String data) throws GeneralSecurityException {
        // Null if the key was never stored, and then the next line throws a NullPointerException.
        String key = PreferenceStore.getInstance(context).getString("niki-sdk-unique-key");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two hex digits, so the 32-byte MAC gives 64 characters; a byte of
            // -1 prints as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
