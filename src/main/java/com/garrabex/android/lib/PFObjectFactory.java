/*
 * Static factory that builds video assets and views and keeps a license key. Each asset method
 * wraps its source (a content Uri, a packaged file descriptor or a URL string) in a PFVideoAsset.
 * It attaches the given observer before returning the asset, so the observer is in place before
 * the caller can start playback. assetFromUrlExists looks for a cached copy: a file in the app's
 * data directory named after the MD5 hex of the URL.
 */
package com.garrabex.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.garrabex.android.lib.implementation.PFVideoAsset;
import com.garrabex.android.lib.implementation.PFViewGL;
import com.garrabex.android.lib.implementation.PFViewVR;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PFObjectFactory {
    /**
     * Holds the key from the last registerLicenseKey call. It starts as an empty string rather
     * than null.
     */
    public static String _licenseKey = new String();

    public static void registerLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }

    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        PFVideoAsset a = new PFVideoAsset(context, uri);
        a.addObserver(observer);
        return a;
    }

    public static PFAsset assetFromAssetFileDescriptor(Context context, AssetFileDescriptor afd, PFAssetObserver observer) {
        PFVideoAsset a = new PFVideoAsset(context, afd);
        a.addObserver(observer);
        return a;
    }

    public static PFAsset assetFromUrl(Activity activity, String url, PFAssetObserver observer) {
        PFVideoAsset a = new PFVideoAsset(activity, url);
        a.addObserver(observer);
        return a;
    }

    /**
     * Returns the MD5 of the input's bytes, encoded in the platform default charset, as 32
     * lowercase hex digits. Returns null if the MD5 algorithm is unavailable.
     */
    public static String getMd5Hash(String input) {
        String md5 = null;

        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Converts message digest value in base 16 (hex)
            md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);

            //Add preceding 0s to make it 32 hex digits
            while(md5.length() < 32) {
                // BigInteger prints no leading zeros. A digest whose first byte is 0x0a prints
                // only 31 digits, so one 0 is put back here.
                md5 = "0" + md5;
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            md5 = null;
        }
        return md5;
    }

    public static boolean assetFromUrlExists(Activity activity, String url) {

        PackageManager m = activity.getPackageManager();
        String s = activity.getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }

        // The cache path is the data directory, a slash, the 32 hex digits of the URL hash and
        // ".mp4"; the same URL always maps to the same name.
        String checkfile = s + "/" + getMd5Hash(url) + ".mp4";

        Log.i("info",checkfile);

        File f = new File(checkfile);

        if (f.exists())
            return true;
        else
            return false;
    }

    public static PFView view(Activity activity) {
        return new PFViewGL(activity);
    }

    public static PFView vr(Activity activity) {
        // This silences the process-wide "global" java.util.logging logger before the VR view is
        // built, and the setting outlasts this call.
        Logger.getLogger("global").setLevel(Level.OFF);
        return new PFViewVR(activity);
    }
}
