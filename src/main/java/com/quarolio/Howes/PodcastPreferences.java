/*
 * Hosts the podcast preferences screen: a layout whose content area gets a
 * PodcastPreferencesFragment and whose toolbar, if present, becomes the action bar. A static
 * helper reads the saved default play mode for other code, the Up button closes the screen, and
 * stopping the activity notifies AdHelper.
 */
package com.quarolio.Howes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns the stored DEFAULT_PLAY_MODE, or STREAM when no preferences object comes back or no
     * value is stored; text that is not a PlayMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;

        SharedPreferences preference = android.support.v7.preference.c.a(context);
        if(preference != null) {
            String playModeString = preference.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());

            result = PlayMode.valueOf(playModeString);
        }

        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Replacing rather than adding keeps a single fragment in the container when the activity
        // is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar  = (Toolbar)findViewById(R.id.toolbar);

        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            actionBar.a(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the item is still passed on to super.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdHelper.onActivityStop(this);
    }
}
