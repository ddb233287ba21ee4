/*
 * Holds a snapshot of the platform, hardware, SDK and app environment and converts it to and from
 * nested JSON. Environment.fromJsonObject builds the four top-level sections and delegates to Gpu,
 * CellularNetworkInfo and GeneralNetworkInfo for the subtrees they own. Environment.toJsonObject
 * writes the same keys back out. Primitive fields fall back to zero or false when a key is missing
 * and are always written. Boxed and reference fields stay null when missing and are left out on
 * output. Parsing is all-or-nothing, while serialization returns whatever it managed to write
 * before an error.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.LaunchOptions;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;

import json.JsonCreator;
import json.JsonSerializable;
import json.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppLogger;

/**
 * Each of the four sections may be null, both after parsing JSON that lacks the key and when a
 * caller fills the object by hand.
 */
public class Environment implements Serializable, JsonSerializable {

    /**
     * One log tag shared by Environment and its nested Gpu, so errors from both appear under the
     * same tag.
     */
    private static final String sLogTag = "Environment";

    /**
     * The system figures are boxed, so a missing key stays null and is left out on output.
     * app_total is primitive, so a missing key reads as 0 and is then always written.
     */
    public static class Memory implements Serializable {
        public Integer system_total;
        public Integer system_free;
        public int app_total;
    }

    /**
     * Every field except density_dpi_name is primitive. A screen object with missing keys
     * therefore parses to zeros and serializes those zeros back explicitly.
     */
    public static class Screen implements Serializable {
        public float width;
        public float height;
        public float scale;
        public float xdpi;
        public float ydpi;
        public float density;
        public int density_dpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    /**
     * Gpu is the only nested type with its own JSON methods, and Environment delegates to them for
     * the "gpu" subtree.
     */
    public static class Gpu implements Serializable, JsonSerializable {

        public String vendor;
        public String renderer;
        public String gl_version;

        /**
         * Adapter that lets generic code taking a JsonCreator build a Gpu. It has the same null
         * and failure behaviour as fromJsonObject.
         */
        public static final JsonCreator<Environment.Gpu> FROM_JSON_CREATOR = new JsonCreator<Environment.Gpu>() {
            @Override
            public Environment.Gpu create(JSONObject object) {
                return Environment.Gpu.fromJsonObject(object);
            }
        };

        /**
         * Returns null for null input. Missing keys leave the matching field null. A type error on
         * any key is logged and null is returned, so callers never receive a half-filled Gpu.
         */
        public static Gpu fromJsonObject(JSONObject jsonObj) {

            if (jsonObj == null) {
                return null;
            }

            try {

                Gpu gpu = new Gpu();

                if (jsonObj.has("vendor")) {
                    gpu.vendor = jsonObj.getString("vendor");
                }

                if (jsonObj.has("renderer")) {
                    gpu.renderer = jsonObj.getString("renderer");
                }

                if (jsonObj.has("gl_version")) {
                    gpu.gl_version = jsonObj.getString("gl_version");
                }

                return gpu;

            } catch (Exception ex) {

                // Logs the entire input object, which helps locate which key had the wrong type.
                AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), ex);
            }

            return null;
        }

        /**
         * putOpt skips null values, so a Gpu with no fields set serializes to {} and absent fields
         * stay absent across a round trip.
         */
        @Override
        public JSONObject toJsonObject() {

            JSONObject jsonObj = new JSONObject();

            try {

                jsonObj.putOpt("vendor", vendor);
                jsonObj.putOpt("renderer", renderer);
                jsonObj.putOpt("gl_version", gl_version);

            } catch (Exception ex) {

                AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
            }

            return jsonObj;
        }
    }

    /**
     * battery and charging are boxed so that "unknown" (null) is distinct from 0 or false. The
     * network, carrier, screen and gpu objects are each independently nullable.
     */
    public static class Hardware implements Serializable {
        public String device_id;
        public String device_id2;
        public String device_id3;
        public String android_id;
        public String name;
        public String manufacturer;
        public String model;
        public Float battery;
        public Boolean charging;
        public GeneralNetworkInfo network;
        public CellularNetworkInfo carrier;
        public Screen screen;
        public Gpu gpu;
    }

    /**
     * The list and both strings are all optional and are written only when non-null.
     */
    public static class LocaleExtendedInfo implements Serializable {
        public List<String> chosen_locales;
        public String format_locale;
        public String display_locale;
    }

    /**
     * jailbreak and the disk figures are primitive and always emitted. The SD card figures are
     * boxed and emitted only when set.
     */
    public static class Platform implements Serializable {
        public String type;
        public String version;
        public String release_name;
        public String locale;
        public LocaleExtendedInfo locale_extended_info;
        public boolean jailbreak;
        public Memory mem;
        public int disk_total;
        public int disk_free;
        public Integer sd_card_total;
        public Integer sd_card_free;
        public List<String> supported_abis;
    }

    /**
     * After parsing, options holds either a LaunchOptions or a map built by JsonUtils.toMap,
     * depending on what the "options" JSON looks like. Any other type is dropped when serializing.
     */
    public static class Sdk implements Serializable {
        public String version;
        public String build;
        public Object options;
    }

    /**
     * Serialized under the key "android_sdk", not under the field name.
     */
    public static class AndroidSdk implements Serializable {
        public int target_sdk_version;
        public int min_sdk_version;
    }

    /**
     * debug and mdm_config are boxed and may be absent. The other flags are primitive and always
     * written as true or false.
     */
    public static class App implements Serializable {
        public String version;
        public String build;
        public AndroidSdk androidSdk;
        public String package_id;
        public String locale;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        public Boolean debug;
        public boolean instant;
        public String build_type;
        public String build_flavor;
        public Boolean mdm_config;
    }

    public Platform platform;
    public Hardware hardware;
    public Sdk sdk;
    public App app;

    /**
     * Each section is created only when its key exists. Any exception, such as a key holding the
     * wrong JSON type, aborts the whole parse: it is logged, null is returned, and sections
     * already read are discarded.
     */
    public static Environment fromJsonObject(JSONObject jsonObj) {

        if (jsonObj == null) {
            return null;
        }

        try {

            Environment environment = new Environment();

            // The Platform is created before its fields are read, so a present but empty
            // "platform" object yields a Platform with default values rather than null.
            if (jsonObj.has("platform")) {

                environment.platform = new Platform();

                JSONObject platformJson = jsonObj.getJSONObject("platform");

                if (platformJson.has("type")) {
                    environment.platform.type = platformJson.getString("type");
                }

                if (platformJson.has("version")) {
                    environment.platform.version = platformJson.getString("version");
                }

                if (platformJson.has("release_name")) {
                    environment.platform.release_name = platformJson.getString("release_name");
                }

                if (platformJson.has("locale")) {
                    environment.platform.locale = platformJson.getString("locale");
                }

                // When the key is missing, jailbreak keeps its default of false, which
                // toJsonObject later writes explicitly.
                if (platformJson.has("jailbreak")) {
                    environment.platform.jailbreak = platformJson.getBoolean("jailbreak");
                }

                if (platformJson.has("mem")) {
                    // As with platform, a present "mem" object always produces a Memory instance,
                    // even if it has none of the three keys.
                    environment.platform.mem = new Memory();
                    JSONObject memObj = platformJson.getJSONObject("mem");

                    if (memObj.has("system_total")) {
                        environment.platform.mem.system_total = memObj.getInt("system_total");
                    }

                    if (memObj.has("system_free")) {
                        environment.platform.mem.system_free = memObj.getInt("system_free");
                    }

                    if (memObj.has("app_total")) {
                        environment.platform.mem.app_total = memObj.getInt("app_total");
                    }
                }

                if (platformJson.has("locale_extended_info")) {

                    environment.platform.locale_extended_info = new LocaleExtendedInfo();

                    JSONObject localeJson = platformJson.getJSONObject("locale_extended_info");

                    if (localeJson.has("chosen_locales")) {

                        JSONArray chosenLocales = localeJson.getJSONArray("chosen_locales");

                        // The list is presized to the JSON array length, and each element is read
                        // with getString. A non-string element would throw and abort the whole
                        // parse.
                        environment.platform.locale_extended_info.chosen_locales = new ArrayList<>(chosenLocales.length());

                        for (int i = 0; i < chosenLocales.length(); i++) {
                            environment.platform.locale_extended_info.chosen_locales.add(chosenLocales.getString(i));
                        }
                    }

                    if (localeJson.has("format_locale")) {
                        environment.platform.locale_extended_info.format_locale = localeJson.getString("format_locale");
                    }

                    if (localeJson.has("display_locale")) {
                        environment.platform.locale_extended_info.display_locale = localeJson.getString("display_locale");
                    }
                }

                if (platformJson.has("disk_total")) {
                    environment.platform.disk_total = platformJson.getInt("disk_total");
                }

                if (platformJson.has("disk_free")) {
                    environment.platform.disk_free = platformJson.getInt("disk_free");
                }

                if (platformJson.has("sd_card_total")) {
                    environment.platform.sd_card_total = platformJson.getInt("sd_card_total");
                }

                if (platformJson.has("sd_card_free")) {
                    environment.platform.sd_card_free = platformJson.getInt("sd_card_free");
                }

                if (platformJson.has("supported_abis")) {
                    // Conversion of the ABI array is delegated to JsonUtils.toStringList.
                    environment.platform.supported_abis = JsonUtils.toStringList(platformJson.getJSONArray("supported_abis"));
                }
            }

            if (jsonObj.has("hardware")) {

                environment.hardware = new Hardware();

                JSONObject hardwareJson = jsonObj.getJSONObject("hardware");

                if (hardwareJson.has("device_id")) {
                    environment.hardware.device_id = hardwareJson.getString("device_id");
                }

                if (hardwareJson.has("device_id2")) {
                    environment.hardware.device_id2 = hardwareJson.getString("device_id2");
                }

                if (hardwareJson.has("device_id3")) {
                    environment.hardware.device_id3 = hardwareJson.getString("device_id3");
                }

                if (hardwareJson.has("android_id")) {
                    environment.hardware.android_id = hardwareJson.getString("android_id");
                }

                if (hardwareJson.has("name")) {
                    environment.hardware.name = hardwareJson.getString("name");
                }

                if (hardwareJson.has("manufacturer")) {
                    environment.hardware.manufacturer = hardwareJson.getString("manufacturer");
                }

                if (hardwareJson.has("model")) {
                    environment.hardware.model = hardwareJson.getString("model");
                }

                if (hardwareJson.has("battery")) {
                    // The JSON number is read as a double and narrowed to float, so very precise
                    // values are rounded to the nearest float.
                    environment.hardware.battery = (float)hardwareJson.getDouble("battery");
                }

                if (hardwareJson.has("charging")) {
                    environment.hardware.charging = hardwareJson.getBoolean("charging");
                }

                // Carrier parsing is delegated, and the field takes whatever
                // CellularNetworkInfo.fromJsonObject returns for this subtree.
                if (hardwareJson.has("carrier")) {

                    JSONObject carrierJson = hardwareJson.getJSONObject("carrier");

                    environment.hardware.carrier = CellularNetworkInfo.fromJsonObject(carrierJson);
                }

                // The network subtree is likewise delegated to GeneralNetworkInfo.fromJsonObject.
                if (hardwareJson.has("network")) {

                    JSONObject networkJson = hardwareJson.getJSONObject("network");

                    environment.hardware.network = GeneralNetworkInfo.fromJsonObject(networkJson);
                }

                if (hardwareJson.has("screen")) {

                    environment.hardware.screen = new Screen();

                    JSONObject screenJson = hardwareJson.getJSONObject("screen");

                    // Every fractional screen value follows the same pattern: it is read as a
                    // double and cast to float.
                    if (screenJson.has("width")) {
                        environment.hardware.screen.width = (float)screenJson.getDouble("width");
                    }

                    if (screenJson.has("height")) {
                        environment.hardware.screen.height = (float)screenJson.getDouble("height");
                    }

                    if (screenJson.has("scale")) {
                        environment.hardware.screen.scale = (float)screenJson.getDouble("scale");
                    }

                    if (screenJson.has("xdpi")) {
                        environment.hardware.screen.xdpi = (float)screenJson.getDouble("xdpi");
                    }

                    if (screenJson.has("ydpi")) {
                        environment.hardware.screen.ydpi = (float)screenJson.getDouble("ydpi");
                    }

                    if (screenJson.has("density")) {
                        environment.hardware.screen.density = (float)screenJson.getDouble("density");
                    }

                    if (screenJson.has("density_dpi")) {
                        environment.hardware.screen.density_dpi = screenJson.getInt("density_dpi");
                    }

                    if (screenJson.has("density_dpi_name")) {
                        environment.hardware.screen.density_dpi_name = screenJson.getString("density_dpi_name");
                    }

                    if (screenJson.has("scaled_density")) {
                        environment.hardware.screen.scaled_density = (float)screenJson.getDouble("scaled_density");
                    }
                }

                if (hardwareJson.has("gpu")) {
                    // If Gpu's own parsing fails, that failure is caught and logged inside Gpu and
                    // leaves gpu null without aborting this parse. A "gpu" value that is not an
                    // object still throws here and aborts everything.
                    environment.hardware.gpu = Environment.Gpu.fromJsonObject(hardwareJson.getJSONObject("gpu"));
                }
            }

            if (jsonObj.has("sdk")) {

                environment.sdk = new Sdk();

                JSONObject sdkJson = jsonObj.getJSONObject("sdk");

                if (sdkJson.has("version")) {
                    environment.sdk.version = sdkJson.getString("version");
                }

                if (sdkJson.has("build")) {
                    environment.sdk.build = sdkJson.getString("build");
                }

                // canRestoreFrom decides the representation. Recognised launch-option JSON is
                // restored to a LaunchOptions, and anything else is kept as a generic map, so
                // callers must check the runtime type of options.
                if (sdkJson.has("options")) {

                    JSONObject optionsJson = sdkJson.getJSONObject("options");

                    if (JalvibexInternalAdapter.canRestoreFrom(optionsJson)) {
                        environment.sdk.options = JalvibexInternalAdapter.restoreLaunchOptionsFromJsonObject(optionsJson);
                    } else {
                        environment.sdk.options = JsonUtils.toMap(optionsJson);
                    }
                }
            }

            if (jsonObj.has("app")) {

                environment.app = new App();

                JSONObject appJson = jsonObj.getJSONObject("app");

                if (appJson.has("version")) {
                    environment.app.version = appJson.getString("version");
                }

                if (appJson.has("build")) {
                    environment.app.build = appJson.getString("build");
                }

                // The JSON key is "android_sdk", while the field is androidSdk.
                if (appJson.has("android_sdk")) {

                    environment.app.androidSdk = new AndroidSdk();

                    JSONObject androidSdkJson = appJson.getJSONObject("android_sdk");

                    if (androidSdkJson.has("target_sdk_version")) {
                        environment.app.androidSdk.target_sdk_version = androidSdkJson.getInt("target_sdk_version");
                    }

                    if (androidSdkJson.has("min_sdk_version")) {
                        environment.app.androidSdk.min_sdk_version = androidSdkJson.getInt("min_sdk_version");
                    }
                }

                if (appJson.has("package_id")) {
                    environment.app.package_id = appJson.getString("package_id");
                }

                if (appJson.has("locale")) {
                    environment.app.locale = appJson.getString("locale");
                }

                if (appJson.has("installer")) {
                    environment.app.installer = appJson.getString("installer");
                }

                if (appJson.has("debuggable")) {
                    environment.app.debuggable = appJson.getBoolean("debuggable");
                }

                if (appJson.has("debugger_attached")) {
                    environment.app.debugger_attached = appJson.getBoolean("debugger_attached");
                }

                // debug is boxed, so its absence stays null. debuggable and debugger_attached fall
                // back to false instead.
                if (appJson.has("debug")) {
                    environment.app.debug = appJson.getBoolean("debug");
                }

                if (appJson.has("instant")) {
                    environment.app.instant = appJson.getBoolean("instant");
                }

                if (appJson.has("build_type")) {
                    environment.app.build_type = appJson.getString("build_type");
                }

                if (appJson.has("build_flavor")) {
                    environment.app.build_flavor = appJson.getString("build_flavor");
                }

                // mdm_config is boxed as well and remains null when the key is missing.
                if (appJson.has("mdm_config")) {
                    environment.app.mdm_config = appJson.getBoolean("mdm_config");
                }
            }

            // Reached only when every present key parsed without error.
            return environment;

        } catch (Exception ex) {

            // Logs the full input so the offending value can be found. The null return that
            // follows tells the caller the parse failed.
            AppLogger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), ex);
        }

        return null;
    }

    /**
     * Sections that are null are omitted entirely. If an exception occurs midway, it is logged and
     * the partly filled object is still returned, so output can lack later sections without the
     * caller being told.
     */
    @Override
    public JSONObject toJsonObject() {

        JSONObject jsonObj = new JSONObject();

        try {

            if (platform != null) {

                JSONObject platformJson = new JSONObject();

                platformJson.putOpt("type", platform.type);
                platformJson.putOpt("version", platform.version);
                platformJson.putOpt("release_name",platform.release_name);
                platformJson.putOpt("locale", platform.locale);
                // put always writes primitives. For example, a Platform parsed without "jailbreak"
                // is written back with "jailbreak": false.
                platformJson.put("jailbreak", platform.jailbreak);

                if (platform.mem != null) {

                    JSONObject memObj = new JSONObject();

                    // putOpt drops the null boxed totals, while app_total is always written, as 0
                    // if it was never set.
                    memObj.putOpt("system_total", platform.mem.system_total);
                    memObj.putOpt("system_free", platform.mem.system_free);
                    memObj.put("app_total", platform.mem.app_total);

                    platformJson.put("mem", memObj);
                }

                if (platform.locale_extended_info != null) {

                    JSONObject localeJson = new JSONObject();

                    // The JSONArray is built from the list contents, and the key is omitted when
                    // the list is null.
                    if (platform.locale_extended_info.chosen_locales != null) {
                        localeJson.put("chosen_locales", new JSONArray(platform.locale_extended_info.chosen_locales));
                    }

                    localeJson.putOpt("format_locale", platform.locale_extended_info.format_locale);
                    localeJson.putOpt("display_locale", platform.locale_extended_info.display_locale);

                    platformJson.put("locale_extended_info", localeJson);
                }

                // The disk figures are primitive and always emitted. The SD card figures that
                // follow are omitted when null.
                platformJson.put("disk_total", platform.disk_total);
                platformJson.put("disk_free", platform.disk_free);
                platformJson.putOpt("sd_card_total", platform.sd_card_total);
                platformJson.putOpt("sd_card_free", platform.sd_card_free);

                if (platform.supported_abis != null) {
                    platformJson.put("supported_abis", new JSONArray(platform.supported_abis));
                }

                jsonObj.put("platform", platformJson);
            }

            if (hardware != null) {

                JSONObject hardwareJson = new JSONObject();

                hardwareJson.putOpt("device_id", hardware.device_id);
                hardwareJson.putOpt("device_id2", hardware.device_id2);
                hardwareJson.putOpt("device_id3", hardware.device_id3);
                hardwareJson.putOpt("android_id", hardware.android_id);
                hardwareJson.putOpt("name",hardware.name);
                hardwareJson.putOpt("manufacturer",hardware.manufacturer);
                hardwareJson.putOpt("model",hardware.model);
                // battery and charging are boxed, so putOpt leaves them out when unknown.
                hardwareJson.putOpt("battery",hardware.battery);
                hardwareJson.putOpt("charging",hardware.charging);

                if (hardware.carrier != null) {
                    hardwareJson.putOpt("carrier", hardware.carrier.toJsonObject());
                }

                if (hardware.network != null) {
                    hardwareJson.putOpt("network", hardware.network.toJsonObject());
                }

                if (hardware.screen != null) {

                    JSONObject screenJson = new JSONObject();

                    // All screen fields except density_dpi_name are primitive, so they are always
                    // written, zeros included.
                    screenJson.put("width", hardware.screen.width);
                    screenJson.put("height", hardware.screen.height);
                    screenJson.put("scale", hardware.screen.scale);
                    screenJson.put("xdpi", hardware.screen.xdpi);
                    screenJson.put("ydpi", hardware.screen.ydpi);
                    screenJson.put("density", hardware.screen.density);
                    screenJson.put("density_dpi", hardware.screen.density_dpi);
                    screenJson.putOpt("density_dpi_name", hardware.screen.density_dpi_name);
                    screenJson.put("scaled_density", hardware.screen.scaled_density);

                    hardwareJson.putOpt("screen", screenJson);
                }

                if (hardware.gpu != null) {
                    hardwareJson.putOpt("gpu", hardware.gpu.toJsonObject());
                }

                jsonObj.put("hardware", hardwareJson);
            }

            if (sdk != null) {

                JSONObject sdkJson = new JSONObject();

                sdkJson.putOpt("version", sdk.version);
                sdkJson.putOpt("build", sdk.build);

                if (sdk.options != null) {

                    JSONObject optionsJson = null;

                    // The output form depends on the runtime type of options. A HashMap goes
                    // through JsonUtils and a LaunchOptions goes through the adapter. Any other
                    // type leaves optionsJson null, and no "options" key is written.
                    if (sdk.options instanceof HashMap<?,?>) {
                        optionsJson = JsonUtils.toJsonObject((HashMap<String, Object>)sdk.options);
                    } else if (sdk.options instanceof LaunchOptions) {
                        optionsJson = JalvibexInternalAdapter.toJsonObject((LaunchOptions)sdk.options);
                    }

                    if (optionsJson != null) {
                        sdkJson.put("options", optionsJson);
                    }
                }

                jsonObj.put("sdk", sdkJson);
            }

            if (app != null) {

                JSONObject appJson = new JSONObject();

                appJson.putOpt("version", app.version);
                appJson.putOpt("build", app.build);

                if (app.androidSdk != null) {

                    JSONObject androidSdkJson = new JSONObject();
                    // Both versions are primitive and always written once an AndroidSdk exists.
                    androidSdkJson.put("target_sdk_version", app.androidSdk.target_sdk_version);
                    androidSdkJson.put("min_sdk_version", app.androidSdk.min_sdk_version);

                    appJson.put("android_sdk", androidSdkJson);
                }

                appJson.putOpt("package_id", app.package_id);
                appJson.putOpt("locale", app.locale);
                appJson.putOpt("installer", app.installer);
                // The primitive flags are always written. debug and mdm_config use putOpt and
                // vanish when null.
                appJson.put("debuggable", app.debuggable);
                appJson.put("debugger_attached", app.debugger_attached);
                appJson.putOpt("debug", app.debug);
                appJson.put("instant", app.instant);
                appJson.putOpt("build_type", app.build_type);
                appJson.putOpt("build_flavor", app.build_flavor);
                appJson.putOpt("mdm_config", app.mdm_config);

                jsonObj.put("app", appJson);
            }

        } catch (Exception ex) {

            AppLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        // The same object is returned on both the normal and the error path.
        return jsonObj;
    }
}
