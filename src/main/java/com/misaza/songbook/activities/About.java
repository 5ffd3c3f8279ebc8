/*
 * Shows the about screen as one TextView built in code, with no layout file, holding the app's
 * about string.
 */
package com.misaza.songbook.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.misaza.songbook.R;

/**
 * Экран "О программе": название приложения и что оно делает
 */
public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        // Padding is in pixels: 25 at each side, 40 on top and 15 below.
        tv.setPadding(25, 40, 25, 15);
        tv.setText(R.string.about_text);
        setContentView(tv);
    }
}
