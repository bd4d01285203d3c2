/*
 * Working replacement for the expansion file support library: finds the app's main and patch
 * expansion files in <external storage>/Android/obb/<package>/.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb, whichever
     * exist, the patch's entries over the main's. Returns null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        // Unlike the library, this does not check that external storage is mounted, and versions
        // of zero or less are still looked up.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zip = null;
        String[] names = {"main." + mainVersion, "patch." + patchVersion};
        for (String name : names) {
            File file = new File(dir, name + "." + packageName + ".obb");
            if (file.isFile()) {
                if (zip == null) {
                    zip = new ZipResourceFile(file.getPath());
                } else {
                    zip.addPatchFile(file.getPath());
                }
            }
        }
        return zip;
    }
}
