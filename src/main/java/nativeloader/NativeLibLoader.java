/*
 * Loads two native libraries, a main one whose failures are logged and an intercept one that fails
 * silently, by trying three sources in order. First System.loadLibrary, then a copy extracted
 * earlier into the app's files/lib directory, and finally a fresh extraction of the .so from the
 * base or split APKs for the device's supported ABIs. loadNativeLibraries is synchronized and
 * stores each outcome in a volatile flag, so a library that has not yet loaded is tried again on
 * the next call.
 */
package nativeloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.support.AppLogger;

public class NativeLibLoader {
    private static final String TAG = "c";

    /**
     * Each name yields lib<name>.so to look up inside the APK and lib<name>local.so for the
     * extracted copy.
     */
    private static final LibraryNames jalvibexNativeLib = new LibraryNames("jalvibex-native");
    private static final LibraryNames ndkInterceptLib = new LibraryNames("jalvibex-ndk-intercept");

    /**
     * Written only inside the synchronized loadNativeLibraries; volatile lets other threads read
     * the flags without taking that lock.
     */
    public static volatile boolean nativeLoaded = false;
    public static volatile boolean ndkLoaded = false;

    /**
     * Carries a still-open ZipFile together with the matched entry; loadFromApk closes the zip
     * once the entry has been copied.
     */
    private static class ApkEntry {
        public ZipFile zipFile;
        public ZipEntry zipEntry;

        public ApkEntry(ZipFile zipFile, ZipEntry zipEntry) {
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }
    }

    /**
     * Build.SUPPORTED_ABIS is ordered by preference, so the search below picks the most preferred
     * ABI that has a match.
     */
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * Base APK first, then the splits in order; e.g. two split APKs give three paths.
     */
    private static String[] getApkPaths(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String[] result;
        if (ai.splitSourceDirs == null || ai.splitSourceDirs.length == 0) {
            result = new String[]{ai.sourceDir};
        } else {
            result = new String[ai.splitSourceDirs.length + 1];
            result[0] = ai.sourceDir;
            System.arraycopy(ai.splitSourceDirs, 0, result, 1, ai.splitSourceDirs.length);
        }
        return result;
    }

    /**
     * Scans the APKs in order and, within each, the ABIs by preference, returning the first hit
     * with its zip still open; zips without a match are closed and unopenable ones are skipped.
     */
    private static ApkEntry findApkEntry(Context context, String libSoName) {
        String[] apks = getApkPaths(context);
        for (String apk : apks) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(new File(apk), ZipFile.OPEN_READ);
            } catch (IOException e) {
            }
            if (zipFile != null) {
                ZipEntry entry = null;
                String[] abis = getSupportedAbis();

                for (String abi : abis) {
                    // Example: "lib/arm64-v8a/libjalvibex-native.so".
                    String path = "lib" + File.separatorChar + abi + File.separatorChar + libSoName;
                    entry = zipFile.getEntry(path);
                    if (entry != null) {
                        return new ApkEntry(zipFile, entry);
                    }
                }
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private static boolean loadFromApk(Context context, File libDir, File localLibraryFile, LibraryNames libNames, boolean logErrors) {
        try {
            // Clears the directory before writing; both libraries share it, so this also removes
            // the other library's extracted copy. A null listing raises an exception that the
            // empty catch absorbs.
            for (File f : libDir.listFiles()) {
                f.delete();
            }
        } catch (Exception e) {
        }

        ApkEntry apkEntry = findApkEntry(context, libNames.soName);
        if (apkEntry == null) {
            return false;
        }
        InputStream fileInputStream = null;
        boolean result = false;
        try {
            fileInputStream = apkEntry.zipFile.getInputStream(apkEntry.zipEntry);
            FileOutputStream fileOutputStream = new FileOutputStream(localLibraryFile);
            // Copies in 4096-byte chunks and yields between chunks so other threads get time
            // during a long copy.
            byte[] buffer = new byte[4096];
            int readBytes;
            while ((readBytes = fileInputStream.read(buffer)) > 0) {
                Thread.yield();
                fileOutputStream.write(buffer, 0, readBytes);
            }
            fileOutputStream.close();
            try {
                // System.load needs an absolute path, unlike System.loadLibrary, which takes a
                // bare name.
                System.load(localLibraryFile.getAbsolutePath());
                result = true;
            } catch (Error e) {
                if (logErrors) {
                    AppLogger.logError(TAG, "loadFromApk failed:", e);
                }
                return false;
            }
        } catch (Exception e) {
            if (logErrors) {
                AppLogger.logError(TAG, "loadFromApk failed:", e);
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    if (logErrors) {
                        AppLogger.logError(TAG, "loadFromApk failed:", e);
                    }
                }
            }
            if (apkEntry.zipFile != null) {
                try {
                    apkEntry.zipFile.close();
                } catch (Exception e) {
                    if (logErrors) {
                        AppLogger.logError(TAG, "loadFromApk failed:", e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The main library is tried on each call until it loads; the intercept library only when
     * loadNdk is true, and its failures are not logged.
     */
    public static synchronized void loadNativeLibraries(Context context, boolean loadNdk) {
        if (!nativeLoaded) {
            nativeLoaded = loadLibrary(context, jalvibexNativeLib, true);
        }

        if (!ndkLoaded && loadNdk) {
            ndkLoaded = loadLibrary(context, ndkInterceptLib, false);
        }
    }

    /**
     * Returns true at the first of the three sources that loads, logging which one worked.
     */
    private static boolean loadLibrary(Context context, LibraryNames libNames, boolean logErrors) {
        try {
            try {
                System.loadLibrary(libNames.libName);
                AppLogger.logDebug(TAG, "Loaded library in normal way");
                return true;
            } catch (Error e) {
                if (logErrors) {
                    AppLogger.logError(TAG, "initNativeLibs normal way failed:", e);
                }
            }

            File libDir = new File(context.getFilesDir(), "lib");
            libDir.mkdirs();
            File libFile = new File(libDir, libNames.localSoName);
            // A copy left from an earlier extraction is tried before extracting again; if it will
            // not load, it is deleted and replaced from the APK.
            if (libFile.exists()) {
                try {
                    System.load(libFile.getAbsolutePath());
                    AppLogger.logDebug(TAG, "Loaded as local library");
                    return true;
                } catch (Error ignored) {
                    libFile.delete();
                }
            }
            if (loadFromApk(context, libDir, libFile, libNames, logErrors)) {
                AppLogger.logDebug(TAG, "Loaded library from APK");
                return true;
            }
        } catch (Throwable e) {
            if (logErrors) {
                AppLogger.logError(TAG, "", e);
            }
        }

        AppLogger.logDebug(TAG, "Failed to load library:" + libNames.libName);
        return false;
    }
}
