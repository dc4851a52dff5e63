/*
 * Shows the string passed under EXTRA_DEBUG in a single text view, or a fixed fallback message
 * when the intent carries no such extra.
 */
package com.miravio.beporsim;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class DebugActivity extends AppCompatActivity {

    public static String EXTRA_DEBUG = "debug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        String info = getIntent().getStringExtra(EXTRA_DEBUG);
        TextView infoView = (TextView) findViewById(R.id.tvDebugInfo);
        infoView.setText(info == null ? "Something is wrong" : info);
    }
}
