/*
 * Holds everything needed to file one issue report: text fields, severity and type, crash and
 * video data, user attributes, environment and custom attachments. The constructors that take
 * arguments set the given fields and then call initialize, which captures the current environment
 * and stored user attributes from JalvibexCore. The ExtendedReport constructor also merges the
 * report's custom attributes over those user attributes. toJsonObject and fromJsonObject use the
 * same keys, with attachment bytes carried as Base64 text, so fromJsonObject can parse a bundle
 * that toJsonObject wrote. toCreateIssueRequest maps the bundle onto the server request, and
 * updateNoVideoReason can refine an Unknown no-video reason from the video entries.
 */
package com.jalvibex.library.data;

import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ExtendedReportUtils;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.StringUtils;

import json.JsonSerializable;
import json.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppLogger;

public class SendBundleInfo implements Serializable, JsonSerializable {
    private static final String sLogTag = "SendBundleInfo";

    public String Summary;
    public String Description;
    public IssueSeverity Severity;
    public ArrayList<String> Labels;
    public IssueType Type;
    public String Email;
    public CrashInfo crashInfo;
    public CompositeVideoInfo VideoInfo;
    public NoVideoReason noVideoReason;
    /**
     * Defaults to true, and fromJsonObject overwrites it only when the key is present, so parsed
     * JSON without "IncludeVideo" still yields true.
     */
    public boolean IncludeVideo = true;
    /**
     * Stays null when initialize cannot parse the stored attributes; setReportAttributes creates
     * the map on demand before merging into it.
     */
    public HashMap<String, Object> UserAttributes;
    public Environment environment;
    public ArrayList<CustomAttachment> Attachments;
    public ScreenshotAttrs screenshotAttrs;

    /**
     * No constructor sets this; it is filled only by fromJsonObject or by direct assignment, and
     * is passed unchanged into the request.
     */
    public CreateIssueRequest.Source IssueSource;

    /**
     * Skips initialize, so environment and UserAttributes stay null; fromJsonObject builds on this
     * so a parsed bundle holds only what the JSON contains, not the current device state.
     */
    @VisibleForTesting
    public SendBundleInfo() {

    }

    public SendBundleInfo(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
        this.initialize();
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this.noVideoReason = noVideoReason;
        this.Summary = summary;
        this.Description = description;
        this.Severity = severity;
        this.initialize();
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        this.noVideoReason = noVideoReason;
        this.Summary = summary;
        this.Description = description;
        this.Severity = severity;
        this.Labels = labels;
        this.initialize();
    }

    public SendBundleInfo(NoVideoReason noVideoReason, ExtendedReport extendedReport) {
        this.noVideoReason = noVideoReason;
        this.Summary = extendedReport.getSummary();
        this.Description = extendedReport.getDescription();
        this.Severity = extendedReport.getSeverity();
        this.Type = extendedReport.getType();
        this.Labels = extendedReport.getLabels();
        this.Attachments = extendedReport.getAttachments();

        // initialize must run before setReportAttributes because it replaces UserAttributes with
        // the stored map; reversing the order would discard the report's custom attributes.
        this.initialize();

        HashMap<String, Object> extendedReportCustomAttributes = ExtendedReportUtils.getCustomAttributes(extendedReport);
        this.setReportAttributes(extendedReportCustomAttributes);
    }

    /**
     * Reads the environment for the core's context, then converts the stored user-attribute JSON
     * to a map. On JSONException the error is only logged and UserAttributes keeps its prior
     * value, which is null when called from a constructor.
     */
    private void initialize() {
        this.environment = JalvibexCore.getInstance().getEnvironment(JalvibexCore.getInstance().getContext());

        try {
            this.UserAttributes = JsonUtils.toMap(JalvibexCore.getInstance().getPreferences().getUserAttributes());
        } catch (JSONException ex) {
            AppLogger.logError(sLogTag, "Failed to deserialize user attributes", ex);
        }
    }

    /**
     * The given map is changed in place: any non-null value that is not Serializable is replaced
     * by its toString() text, so the merged map only holds values Java serialization of this class
     * can write. Null values pass through unchanged.
     */
    private void setReportAttributes(HashMap<String, Object> customExtendedReportAttributes) {
        if (customExtendedReportAttributes == null) {
            return;
        }

        // Values that cannot be serialized are kept as their string form.
        for (Map.Entry<String, Object> entry : customExtendedReportAttributes.entrySet()) {
            Object value = entry.getValue();
            if (value != null && !(value instanceof Serializable)) {
                entry.setValue(value.toString());
            }
        }

        if  (this.UserAttributes == null) {
            this.UserAttributes = new HashMap<String, Object>();
        }

        // Report keys win over stored ones: stored {"plan":"free"} merged with report
        // {"plan":"pro"} leaves "pro".
        this.UserAttributes.putAll(customExtendedReportAttributes);
    }

    /**
     * Returns null for null input and for text that is not a JSON object; the failure log includes
     * the full input string.
     */
    public static SendBundleInfo fromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return fromJsonObject(jsonObject);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: "+jsonString, e);
            return null;
        }
    }

    /**
     * Each field is set only when its key is present, so missing keys leave the no-argument
     * defaults. An enum name that does not match a constant is logged and leaves that field null
     * without failing the parse; any other exception, such as a key holding the wrong JSON type,
     * makes the whole call return null.
     */
    public static SendBundleInfo fromJsonObject(JSONObject jsonValue) {
        if (jsonValue == null) {
            return null;
        }

        try {
            SendBundleInfo result = new SendBundleInfo();

            if (jsonValue.has("Summary")) {
                result.Summary = jsonValue.getString("Summary");
            }

            if (jsonValue.has("Description")) {
                result.Description = jsonValue.getString("Description");
            }

            if (jsonValue.has("Email")) {
                result.Email = jsonValue.getString("Email");
            }

            if (jsonValue.has("Severity")) {
                try {
                    result.Severity = IssueSeverity.valueOf(jsonValue.getString("Severity"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse Severity field for: "+jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("Type")) {
                try {
                    result.Type = IssueType.valueOf(jsonValue.getString("Type"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse Type field for: "+jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("VideoInfo")) {
                result.VideoInfo = CompositeVideoInfo.fromJsonObject(jsonValue.getJSONObject("VideoInfo"));
            }

            if (jsonValue.has("CrashInfo")) {
                result.crashInfo = CrashInfo.fromJsonObject(jsonValue.getJSONObject("CrashInfo"));
            }

            if (jsonValue.has("ScreenshotAttrs")) {
                result.screenshotAttrs = ScreenshotAttrs.fromJsonObject(jsonValue.getJSONObject("ScreenshotAttrs"));
            }

            if (jsonValue.has("NoVideoReason")) {
                try {
                    result.noVideoReason = NoVideoReason.valueOf(jsonValue.getString("NoVideoReason"));
                } catch (IllegalArgumentException ex) {
                    AppLogger.logError(sLogTag, "Failed to parse NoVideoReason field for: "+jsonValue.toString(), ex);
                }
            }

            if (jsonValue.has("UserAttributes")) {
                result.UserAttributes = JsonUtils.toMap(jsonValue.get("UserAttributes"));
            }

            if (jsonValue.has("Labels")) {
                result.Labels = JsonUtils.toStringList(jsonValue.getJSONArray("Labels"));
            }

            // Each item is turned into one attachment, choosing its data by priority: dataString,
            // then dataFilePath, then dataBytes. An item with both dataString "abc" and a file
            // path becomes a text attachment; an item with none of the three is skipped.
            if (jsonValue.has("Attachments")) {
                ArrayList<CustomAttachment> attachments = new ArrayList<>();
                // optJSONArray gives null when the value is not an array, which leaves Attachments
                // as an empty list rather than null.
                JSONArray attachmentsJson = jsonValue.optJSONArray("Attachments");
                if (attachmentsJson != null) {
                    int numItemsInAttachmentsJson = attachmentsJson.length();
                    for (int i = 0; i < numItemsInAttachmentsJson; i++) {
                        // An element that is not an object throws and makes the whole parse return
                        // null.
                        JSONObject item = attachmentsJson.getJSONObject(i);
                        String dataString = item.optString("dataString");
                        String dataBytesString = item.optString("dataBytes");
                        // Decoding happens before the source is chosen, so an invalid Base64 value
                        // throws and makes the whole parse return null even when dataString would
                        // have been used.
                        byte[] dataBytes = StringUtils.isNullOrEmpty(dataBytesString) ? null : Base64.decode(dataBytesString, Base64.NO_WRAP);
                        String dataFilePath = item.optString("dataFilePath");
                        CustomAttachment data = null;
                        if (!StringUtils.isNullOrEmpty(dataString)) {
                            data = CustomAttachment.fromDataString(dataString);
                        } else if (!StringUtils.isNullOrEmpty(dataFilePath)) {
                            data = CustomAttachment.fromDataFilePath(dataFilePath);
                        } else if (dataBytes != null) {
                            data = CustomAttachment.fromDataBytes(dataBytes);
                        } else {
                            continue;
                        }

                        // optString yields an empty string for a missing "name" or "filename", so
                        // those become "" rather than null.
                        data.setName(item.optString(("name")));
                        data.setFileName(item.optString("filename"));

                        attachments.add(data);
                    }
                }

                result.Attachments = attachments;
            }

            if (jsonValue.has("Environment")) {
                result.environment = Environment.fromJsonObject(jsonValue.getJSONObject("Environment"));
            }

            if (jsonValue.has("IssueSource")) {
                // "type" and "origin" are read independently; a missing one keeps whatever default
                // Source has.
                result.IssueSource = new CreateIssueRequest.Source();
                JSONObject sourceJson = jsonValue.getJSONObject("IssueSource");
                if (sourceJson.has("type")) {
                    result.IssueSource.type = sourceJson.getString("type");
                }

                if (sourceJson.has("origin")) {
                    result.IssueSource.origin = sourceJson.getString("origin");
                }
            }

            if (jsonValue.has("IncludeVideo")) {
                result.IncludeVideo = jsonValue.getBoolean("IncludeVideo");
            }

            return result;
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to parse json for: "+jsonValue.toString(), e);
            return null;
        }
    }

    /**
     * Acts only when the reason is Unknown; a null or already specific reason returns at once. The
     * first entry whose disk level DiskMemoryLevel.isNormal rejects sets LowDiskMemory; if none
     * does, the reason stays Unknown.
     */
    public void updateNoVideoReason() {
        if (noVideoReason != NoVideoReason.Unknown) {
            return;
        }

        if (this.VideoInfo != null) {
            ArrayList<Map.Entry<String, VideoInfoItem>> entries = this.VideoInfo.getEntries();
            for (Map.Entry<String, VideoInfoItem> entry : entries) {
                if (entry.getValue() != null && !DiskMemoryLevel.isNormal(entry.getValue().diskMemoryLevel)) {
                    noVideoReason = NoVideoReason.LowDiskMemory;
                    break;
                }
            }
        }
    }

    /**
     * The Labels list and IssueSource object are assigned to the request as the same instances,
     * not copied.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest createIssueRequest = new CreateIssueRequest();
        createIssueRequest.summary = this.Summary;
        createIssueRequest.description = this.Description;
        // A missing severity falls back to the int value of the first declared IssueSeverity
        // constant.
        createIssueRequest.severity = this.Severity == null ? IssueSeverity.values()[0].getIntValue() : this.Severity.getIntValue();
        createIssueRequest.type = this.Type == null ? null : this.Type.toString();
        createIssueRequest.email = this.Email;
        createIssueRequest.source = this.IssueSource;
        createIssueRequest.labels = this.Labels;
        // Signatures are sent only when the type is not Bug and crash data exists; a null type
        // counts as not Bug, so an untyped crash report still carries signatures while a Bug-typed
        // one does not.
        if (!IssueType.Bug.toString().equals(createIssueRequest.type)
                && crashInfo != null) {
            createIssueRequest.signatures = crashInfo.signatures;
        }

        return createIssueRequest;
    }

    /**
     * Writes only fields that are non-null, since putOpt skips null values, and writes enums by
     * name() so fromJsonObject's valueOf can read them back. IncludeVideo is always written. On an
     * exception the error is logged and the partly filled object is returned, never null.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try{
            result.putOpt("Summary", Summary);
            result.putOpt("Description", Description);
            result.putOpt("Email", Email);

            if (Severity != null) {
                result.put("Severity", Severity.name());
            }

            if (Type != null) {
                result.put("Type", Type.name());
            }

            if (Labels != null) {
                result.put("Labels", new JSONArray(Labels));
            }

            if (VideoInfo != null) {
                result.putOpt("VideoInfo", VideoInfo.toJsonObject());
            }

            if (crashInfo != null) {
                result.putOpt("CrashInfo", crashInfo.toJsonObject());
            }

            if (screenshotAttrs != null) {
                result.putOpt("ScreenshotAttrs", screenshotAttrs.toJsonObject());
            }

            if (noVideoReason != null) {
                result.put("NoVideoReason", noVideoReason.name());
            }

            if (UserAttributes != null) {
                result.put("UserAttributes", JsonUtils.toJsonObject(UserAttributes));
            }

            if (environment != null) {
                JSONObject environmentJson = environment.toJsonObject();
                // The environment's own conversion may yield null, in which case the key is left
                // out and parsing leaves environment null.
                if (environmentJson != null) {
                    result.put("Environment", environmentJson);
                }
            }

            if (IssueSource != null) {
                JSONObject sourceJson = new JSONObject();
                sourceJson.putOpt("type", IssueSource.type);
                sourceJson.putOpt("origin", IssueSource.origin);

                result.put("IssueSource", sourceJson);
            }

            if (Attachments != null) {
                JSONArray attachmentsArray = new JSONArray();
                for (CustomAttachment data : Attachments) {
                    JSONObject customAttachmentJson = new JSONObject();

                    customAttachmentJson.put("name", data.getName());
                    // The attachment name is passed to getFileName, and whatever it returns is
                    // what fromJsonObject later hands to setFileName.
                    customAttachmentJson.put("filename", data.getFileName(data.getName()));

                    // Every non-null data form is written, but parsing keeps only one of them by
                    // the dataString, dataFilePath, dataBytes priority.
                    if (data.getDataString() != null) {
                        customAttachmentJson.put("dataString", data.getDataString());
                    }

                    if (data.getDataBytes() != null) {
                        customAttachmentJson.put(
                                "dataBytes",
                                Base64.encodeToString(data.getDataBytes(), Base64.NO_WRAP)
                        );
                    }

                    if (data.getDataFilePath() != null) {
                        customAttachmentJson.put("dataFilePath", data.getDataFilePath());
                    }

                    attachmentsArray.put(customAttachmentJson);
                }

                result.put("Attachments", attachmentsArray);
            }

            result.put("IncludeVideo", IncludeVideo);
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return result;
    }
}
