/*
 * Static guard only: isNativeLibraryDisabled tests the launch options for null, so any non-null
 * object, whatever it holds, counts as launched.
 */
package app.support;

/**
 * Checks made before calling into VideoUtilities. VideoUtilities is plain Java (the native
 * library is not part of the project), so only the launch state matters here.
 */
final class EnvironmentChecks {
    private EnvironmentChecks() {
    }

    /**
     * True while the SDK has no launch options, that is before launch; the native-backed
     * queries are not made then.
     */
    static boolean isNativeLibraryDisabled(Object options) {
        return options == null;
    }
}
