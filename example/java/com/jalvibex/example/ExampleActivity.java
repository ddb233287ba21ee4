/*
 * One screen holding a single text view, built in onCreate after the superclass call; ExampleRun
 * creates and tears it down.
 */
package com.jalvibex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The host app's one screen. It knows nothing of Jalvibex: the SDK sees it through the activity
 * lifecycle.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText("Hello from the example app");
        setContentView(text);
    }
}
