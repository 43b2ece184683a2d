/*
 * Shows the About screen with its toolbar and writes the platform label, followed by a fixed
 * version string, into the version text view. While the screen is resumed it marks DCApp as in the
 * foreground and keeps a push receiver registered; onPause undoes both.
 */
package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;

public class DVAbout extends DVTemplateToolbar
{

    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvabout);
        dbSetToolbar(this, R.string.dbTitleAbout, true);

        TextView textElement = findViewById(R.id.textView_version);
        // The view is looked up by id, and the text is set only when it is found.
        if(textElement != null)
        {
            textElement.setText(getString(R.string.dbAndroidPlatform) + " 4.3.0 (44)");
        }
    } // onCreate

    @Override
    protected void onPause() {
        super.onPause();
        // inForeground is true and the push receiver is registered only while this screen is
        // resumed. onResume and onPause keep that pairing balanced.
        DCApp.inForeground = false;
        dbGetApp().unregisterPushReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DCApp.inForeground = true;
        dbGetApp().registerPushReceiver(this);
    }
    // =============================================================================================
}
