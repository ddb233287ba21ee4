/*
 * Lazily reads DEBUG, BUILD_TYPE and FLAVOR from the host application's BuildConfig class by
 * reflection, locating it through the application package name. Each getter triggers the one-time
 * load and then returns the cached value, which may be null if loading failed.
 */
package app.support;

import android.content.Context;

public class BuildConfigHelper
{
    private BuildConfigHelper() {}

    private static final String TAG = "a";

    private static volatile boolean loaded = false;
    private static volatile Boolean debug;
    private static volatile String buildType;
    private static volatile String flavor;

    public static Boolean getDebug(Context context)
    {
        loadBuildConfig(context);
        return debug;
    }

    public static String getBuildType(Context context)
    {
        loadBuildConfig(context);
        return buildType;
    }

    public static String getFlavor(Context context)
    {
        loadBuildConfig(context);
        return flavor;
    }

    private static void loadBuildConfig(Context context)
    {
        // The class lock makes the load run once even with concurrent first calls; the volatile
        // fields publish the values to other threads.
        synchronized (BuildConfigHelper.class)
        {
            if (!loaded)
            {
                String buildConfigClass = context.getApplicationContext().getPackageName() + ".BuildConfig";
                try
                {
                    Class<?> clazz = Class.forName(buildConfigClass);
                    debug = (boolean) clazz.getField("DEBUG").get(clazz);
                    buildType = (String) clazz.getField("BUILD_TYPE").get(clazz);
                    flavor = (String) clazz.getField("FLAVOR").get(clazz);
                }
                catch (ClassNotFoundException ex)
                {
                    // skip
                }
                catch (Exception ex)
                {
                    // Other reflection failures, such as a missing field, are logged; fields read
                    // before the failure keep their values.
                    AppLogger.logError(TAG, "AppBuildConfigHelper.debug() method failed", ex);
                }

                // Set even after a failure, so the lookup is never retried and the getters keep
                // returning null for anything not read.
                loaded = true;
            }
        }
    }
}
