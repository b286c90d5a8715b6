/*
 * Shows a static about screen and returns to MenuActivity either through its back button or the
 * system back key. The button click sound is loaded only when MenuActivity.play_sound is set, so
 * sounds stays null otherwise and onDestroy checks for that. The system back key also releases the
 * shared MenuActivity.mMediaPlayer when music is on before the menu is started.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {
    private SoundPool sounds;
    private int sButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        if (MenuActivity.play_sound) {
            // The pool is created only under this flag; play below checks the same flag and
            // onDestroy checks for null.
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sButton = sounds.load(this, R.raw.button, 1);
        }
    }

    public void back_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            // Full left and right volume, priority 0, no loop, and a playback rate of 1.5, so the
            // click plays faster and higher.
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void onBackPressed() {
        if (MenuActivity.play_music) {
            MenuActivity.mMediaPlayer.release();
        }
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sounds != null) {
            sounds.release();
        }
    }

}
