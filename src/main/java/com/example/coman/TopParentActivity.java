package com.example.coman;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens (the drawer shell, the saved-audio tabs, the music player,
 * the audio extractor).
 */
public class TopParentActivity extends AppCompatActivity {

    /**
     * Status-bar hook. Screens that colour their status bar override it (MainDrawerActivity);
     * the others keep the theme's bar.
     */
    public void setupStatusBar() {
    }
}
