package com.jalvibex.library;

import android.app.Application;
import android.os.Build;

import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
class DeviceIdentityHelper {
    /**
     * True only when a device id exists and the saved identity differs from the current one. When
     * an id exists but no identity is saved yet, this call saves one and returns false.
     */
    static boolean isDeviceIdentityChanged(JalvibexCore core) {

        // if nothing was saved already, then we can not determine is it changed or not
        if (isIdentityMissing(core.getPreferences())) {
            return false;
        }

        DeviceIdentity savedValue = core.getPreferences().getDeviceIdentity();
        if (savedValue == null) {
            // nothing to compare with yet, so save the current identity
            saveDeviceIdentity(core);
            return false;
        }

        DeviceIdentity currentValue = core.getDeviceInfoProvider().getDeviceIdentity(core.getApplication());

        return !ObjectUtils.equals(currentValue, savedValue);
    }

    /**
     * All three ids are cleared first, so ensureDeviceIdentity sees the id as missing and
     * generates new ones.
     */
    static void resetDeviceIdentity(JalvibexCore core) {
        // Reset Device Identity on Jalvibex preferences
        core.getPreferences().setDeviceId((String) null);
        core.getPreferences().setAdvertisingId((String) null);
        core.getPreferences().setVolatileId((String) null);

        // Create and save a new Device Identity
        ensureDeviceIdentity(core);
    }

    /**
     * Only the device id is checked. Missing advertising or volatile ids do not count as missing
     * identity.
     */
    static boolean isIdentityMissing(JalvibexPreferences preferences) {
        return preferences.getDeviceId() == null;
    }

    static void ensureDeviceIdentity(JalvibexCore core) {
        if (!isIdentityMissing(core.getPreferences())) {
            // device identity exists
            return;
        }

        // New ids are stored before the identity snapshot is saved.
        generateDeviceIdentity(core);
        saveDeviceIdentity(core);
    }

    private static void saveDeviceIdentity(JalvibexCore core) {
        DeviceIdentity identity = core.getDeviceInfoProvider().getDeviceIdentity(core.getApplication());
        core.getPreferences().setDeviceIdentity(identity);
    }

    private static void generateDeviceIdentity(JalvibexCore core) {
        // Prefer a key built from the model and the android id; fall back to a random UUID.
        boolean hasAndroidId = false;
        boolean hasModel = false;

        Application application = core.getApplication();

        String androidId = DeviceInfoProvider.getAndroidId(application);
        // An empty android id, or one equal to either listed constant, counts as absent. Without
        // both a usable id and a model, the input is a random UUID, which differs on every
        // regeneration.
        if (!StringUtils.isNullOrEmpty(androidId)
                && !"9774d56d682e549c".equals(androidId)
                && !"0000000000000000".equals(androidId)) {
            hasAndroidId = true;
        }

        String model = Build.MODEL;
        if (!StringUtils.isNullOrEmpty(model)) {
            hasModel = true;
        }

        // Create a part of id
        String deviceIdInput;
        if (hasAndroidId && hasModel) {
            // For example, model "X1" with android id "a1b2" gives "X1_a1b2".
            deviceIdInput = model + "_" + androidId;
        } else {
            deviceIdInput = UUID.randomUUID().toString();
        }

        UUID newId = StringUtils.uuidFromString(deviceIdInput);
        core.getPreferences().setDeviceId(newId);

        // Create a second part of an id
        UUID newAdvertisingId = StringUtils.uuidFromString(DeviceInfoProvider.getAdvertisingId(application));
        core.getPreferences().setAdvertisingId(newAdvertisingId);

        // Create a third part of an id
        UUID newVolatileId = StringUtils.uuidFromString(DeviceInfoProvider.getVolatileId());
        core.getPreferences().setVolatileId(newVolatileId);
    }
}
