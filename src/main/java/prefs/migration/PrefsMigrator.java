package prefs.migration;

import android.content.Context;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.Map;

public class PrefsMigrator {

    /**
     * Copying, when needed, runs before the legacy check.
     */
    public static void migratePreferences(Context context, JalvibexPreferences prefs, boolean stale) {
        if (shouldMigrate(context, prefs, stale)) {
            copyPreferences(context, prefs, stale);
        }

        if (prefs.isVersionLegacy()) {
            clearLegacyPrefs(context, prefs);
        }
    }

    /**
     * Stale with a changed name copies from the old name to the resolved name. Not stale copies
     * from the resolved name into the default store, unless isPreferencesNameEmpty reports true
     * for that store.
     */
    private static boolean shouldMigrate(Context context, JalvibexPreferences prefs, boolean stale) {
        if (stale && prefs.hasNameChanged()) {
            return true;
        }
        if (!stale && !new PrefsAccess(context, JalvibexPreferences.getPreferencesName(context)).isPreferencesNameEmpty()) {
            return true;
        }

        return false;
    }

    private static void copyPreferences(Context context, JalvibexPreferences prefs, boolean stale) {
        PrefsAccess oldPrefs;
        PrefsAccess newPrefs;

        if (stale) {
            String oldPrefsName = prefs.getPreferencesName();
            // An empty stored name means the old data lives in the default store.
            oldPrefs = "".equals(oldPrefsName) ? new PrefsAccess(context) : new PrefsAccess(context, oldPrefsName);
            newPrefs = new PrefsAccess(context, JalvibexPreferences.getPreferencesName(context));
        } else {
            oldPrefs = new PrefsAccess(context, JalvibexPreferences.getPreferencesName(context));
            newPrefs = new PrefsAccess(context);
        }

        Map<String, ?> all = oldPrefs.getAll();
        // Only keys in PREFERENCE_KEYS are carried over; any other entries stay behind in the old
        // store.
        for (String key : JalvibexPreferences.PREFERENCE_KEYS) {
            if (all.containsKey(key)) {
                newPrefs.put(key, all.get(key));
            }
        }

        oldPrefs.clean();
        // The version and name markers are removed from the old store after its contents are
        // copied and cleaned.
        oldPrefs.remove(new String[]{"jalvibex:preferencesVersion", "jalvibex:preferencesName"});
    }

    private static void clearLegacyPrefs(Context context, JalvibexPreferences prefs) {
    }

    /**
     * The overrides only delegate to JalvibexPreferences.
     */
    private static class PrefsAccess extends JalvibexPreferences {
        private PrefsAccess(Context context, String preferencesName) {
            super(context, preferencesName);
        }
        private PrefsAccess(Context context) {
            super(context);
        }

        @Override
        public <T> void put(String key, T value) {
            super.put(key, value);
        }

        @Override
        public Map<String, ?> getAll() {
            return super.getAll();
        }

        @Override
        public void removeAll() {
            super.removeAll();
        }

        @Override
        public void remove(String... keys) {
            super.remove(keys);
        }
    }
}
