/*
 * Launches the SDK once per process from onCreate, with an options map whose only entry is the
 * endpoint. Both the endpoint and the api key come from system properties and fall back to fixed
 * loopback defaults when those are unset.
 */
package com.jalvibex.example;

import android.app.Application;

import com.jalvibex.library.Jalvibex;

import java.util.HashMap;

/**
 * The host app: it starts Jalvibex when the process starts. The api key and the server come from
 * system properties, so a run can point the SDK at a server of its own (a loopback one, say):
 * -Djalvibex.example.apiKey=... -Djalvibex.example.endpoint=http://127.0.0.1:PORT/
 */
public class ExampleApplication extends Application {

    /**
     * Public so that ExampleRun reads the same property to decide whether a report is sent.
     */
    public static final String API_KEY_PROPERTY = "jalvibex.example.apiKey";
    public static final String ENDPOINT_PROPERTY = "jalvibex.example.endpoint";

    private static final String DEFAULT_API_KEY = "example-api-key";
    private static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8080/";

    @Override
    public void onCreate() {
        super.onCreate();

        HashMap<String, Object> options = new HashMap<>();
        // The stand-in server on this machine unless a run names another.
        options.put("endpoint", System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT));

        Jalvibex.launch(this, System.getProperty(API_KEY_PROPERTY, DEFAULT_API_KEY), options);
    }
}
