/*
 * Copies a failed WebView load's request and error into plain fields when it is built, so the
 * record no longer depends on framework objects. Each part builds its own JSON object, and the
 * outer object nests them under "request" and "error", leaving out a part that is null. A null
 * framework object passed to a part's constructor leaves that part's defaults.
 */
package com.jalvibex.library.network.data;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import androidx.annotation.RequiresApi;

import app.support.AppLogger;

import java.io.Serializable;
import java.util.HashMap;

import json.JsonSerializable;

import org.json.JSONObject;

/**
 * Snapshot of a failed WebView resource load: the request and the error. It is stored as a
 * network event's error, so it and its parts are Serializable.
 */
public class WebViewErrorInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = "WebViewErrorInfo";

    public Request Request;
    public Error Error;

    public static class Request implements JsonSerializable, Serializable {
        public String url;
        public String method;
        public boolean isForMainFrame;
        public boolean hasGesture;
        /**
         * Declared as HashMap, which is Serializable, and filled with a copy of the request's
         * header map.
         */
        public HashMap<String, String> headers;

        /**
         * A null request leaves every field at its default.
         */
        public Request(WebResourceRequest request) {
            if (request == null) {
                return;
            }

            // getUrl returns an android.net.Uri, and its string form is kept.
            url = request.getUrl() == null ? null : request.getUrl().toString();
            method = request.getMethod();
            isForMainFrame = request.isForMainFrame();
            hasGesture = request.hasGesture();
            // Copied, so later changes to the request's map do not reach the record.
            headers = request.getRequestHeaders() == null ? null : new HashMap<>(request.getRequestHeaders());
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject result = new JSONObject();
            try {
                // putOpt drops a null url or method, while the two booleans are always written,
                // false by default.
                result.putOpt("url", url);
                result.putOpt("method", method);
                result.put("isForMainFrame", isForMainFrame);
                result.put("hasGesture", hasGesture);
                if (headers != null) {
                    // Each header becomes one string property.
                    result.put("headers", new JSONObject(headers));
                }
            } catch (Exception e) {
                AppLogger.logError(sLogTag, "Failed to convert to json.", e);
            }
            return result;
        }
    }

    public static class Error implements JsonSerializable, Serializable {
        public int errorCode;
        public String description;

        /**
         * A null error leaves every field at its default.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public Error(WebResourceError error) {
            if (error == null) {
                return;
            }

            errorCode = error.getErrorCode();
            // getDescription returns a CharSequence, and its string form is stored.
            description = error.getDescription() == null ? null : error.getDescription().toString();
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject result = new JSONObject();
            try {
                // errorCode is always written, 0 when the part was built from a null error.
                result.put("errorCode", errorCode);
                result.putOpt("description", description);
            } catch (Exception e) {
                AppLogger.logError(sLogTag, "Failed to convert to json.", e);
            }
            return result;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // An absent part leaves its key out instead of writing null.
            if (Request != null) {
                result.put("request", Request.toJsonObject());
            }
            if (Error != null) {
                result.put("error", Error.toJsonObject());
            }
        } catch (Exception e) {
            AppLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }
}
