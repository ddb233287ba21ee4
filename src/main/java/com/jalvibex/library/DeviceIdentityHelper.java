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
    static boolean isDeviceIdentityChanged(JalvibexCore environment) {

        // if nothing was saved already, then we can not determine is it changed or not
        if (isIdentityMissing(environment.getPreferences())) {
            return false;
        }

        DeviceIdentity savedValue = environment.getPreferences().getDeviceIdentity();
        if (savedValue == null) {
            // nothing to compare with yet, so save the current identity
            saveDeviceIdentity(environment);
            return false;
        }

        DeviceIdentity currentValue = environment.getDeviceInfoProvider().getDeviceIdentity(environment.getApplication());

        boolean equal = ObjectUtils.equals(currentValue, savedValue);
        return !equal;
    }

    /**
     * All three ids are cleared first, so ensureDeviceIdentity sees the id as missing and
     * generates new ones.
     */
    static void resetDeviceIdentity(JalvibexCore environment) {
        // Reset Device Identity on Jalvibex preferences
        environment.getPreferences().setDeviceId((String) null);
        environment.getPreferences().setAdvertisingId((String) null);
        environment.getPreferences().setVolatileId((String) null);

        // Create and save a new Device Identity
        ensureDeviceIdentity(environment);
    }

    /**
     * Only the device id is checked. Missing advertising or volatile ids do not count as missing
     * identity.
     */
    static boolean isIdentityMissing(JalvibexPreferences preferences) {
        return preferences.getDeviceId() == null;
    }

    static void ensureDeviceIdentity(JalvibexCore environment) {
        if (!isIdentityMissing(environment.getPreferences())) {
            // device identity exists
            return;
        }

        // New ids are stored before the identity snapshot is saved.
        generateDeviceIdentity(environment);
        saveDeviceIdentity(environment);
    }

    private static void saveDeviceIdentity(JalvibexCore environment) {
        DeviceIdentity identity = environment.getDeviceInfoProvider().getDeviceIdentity(environment.getApplication());
        environment.getPreferences().setDeviceIdentity(identity);
    }

    private static void generateDeviceIdentity(JalvibexCore environment) {
        // Prefer a key built from the model and the android id; fall back to a random UUID.
        boolean hasAndroidId = false;
        boolean hasModel = false;

        Application application = environment.getApplication();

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
        String idInput1;
        if (hasAndroidId && hasModel) {
            // For example, model "X1" with android id "a1b2" gives "X1_a1b2".
            idInput1 = model + "_" + androidId;
        } else {
            idInput1 = UUID.randomUUID().toString();
        }

        UUID newId = StringUtils.uuidFromString(idInput1);
        environment.getPreferences().setDeviceId(newId);

        // Create a second part of an id
        String idInput2 = DeviceInfoProvider.getAdvertisingId(application);
        UUID newAdvertisingId = StringUtils.uuidFromString(idInput2);
        environment.getPreferences().setAdvertisingId(newAdvertisingId);

        // Create a third part of an id
        String idInput3 = DeviceInfoProvider.getVolatileId();
        UUID newVolatileId = StringUtils.uuidFromString(idInput3);
        environment.getPreferences().setVolatileId(newVolatileId);
    }
}
