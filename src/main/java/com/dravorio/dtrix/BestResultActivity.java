/*
 * Shows the step count for a finished level and offers continue, restart, share and back. onCreate
 * copies the player id, two level pairs and the step count from the intent extras into static
 * fields, which the button handlers read back. Continue sends level/sub_level to GameActivity and
 * restart sends last_level/last_sub_level. The shared MenuActivity.mMediaPlayer plays the result
 * music and is released by each handler that leaves this screen, when music is on. Share opens a
 * chooser and keeps this activity open.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class BestResultActivity extends Activity {
    /**
     * These are static, so the values stay from one instance to the next until the next onCreate
     * overwrites them.
     */
    public static Integer player_id;
    public static int level, sub_level, last_level, last_sub_level, steps;
    private SoundPool sounds;
    private int sButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.best_result_activity);

        // Two players are created in turn. The second, silent one is released at once, and the
        // shared field goes back to the first, audible one, which every release call below acts on.
        if (MenuActivity.play_music) {
            MenuActivity.mMediaPlayer = MediaPlayer.create(this, R.raw.best_result);
            MenuActivity.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MenuActivity.mMediaPlayer.setVolume(0.5f, 0.5f);
            MenuActivity.mMediaPlayer.start();
            MediaPlayer music = MenuActivity.mMediaPlayer;
            MenuActivity.mMediaPlayer = MediaPlayer.create(this, R.raw.best_result);
            MenuActivity.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MenuActivity.mMediaPlayer.setVolume(0, 0);
            MenuActivity.mMediaPlayer.start();
            MenuActivity.mMediaPlayer.release();
            MenuActivity.mMediaPlayer = music;
        }

        Bundle extras = getIntent().getExtras();
        // A key that is missing from the extras reads as 0.
        player_id = extras.getInt("player_id");
        level = extras.getInt("level");
        sub_level = extras.getInt("sub_level");
        last_level = extras.getInt("last_level");
        last_sub_level = extras.getInt("last_sub_level");
        steps = extras.getInt("steps");

        if (MenuActivity.play_sound) {
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sButton = sounds.load(this, R.raw.button, 1);
        }

        // Appends to the text the layout already holds, after a space, so the label keeps its
        // leading words.
        TextView text_view = findViewById(R.id.best_result_steps);
        text_view.append(" " + steps);
    }

    public void continue_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.putExtra("player_id", player_id);
        intent.putExtra("level", level);
        intent.putExtra("sub_level", sub_level);
        // Released before the next activity starts, so GameActivity begins with this result music
        // stopped.
        if (MenuActivity.play_music) {
            MenuActivity.mMediaPlayer.release();
        }
        startActivity(intent);
        finish();
    }

    public void restart_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.putExtra("player_id", player_id);
        // Uses the last_* pair instead of level/sub_level, so restart and continue open different
        // levels whenever the caller passed different pairs.
        intent.putExtra("level", last_level);
        intent.putExtra("sub_level", last_sub_level);
        if (MenuActivity.play_music) {
            MenuActivity.mMediaPlayer.release();
        }
        startActivity(intent);
        finish();
    }

    public void share_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // For example, last_level 3 and last_sub_level 2 give "<title> 3.2 4X4", where both sides
        // of the size label are last_level + 1.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_best_title) + " " + last_level + "." + last_sub_level + " " + (last_level + 1) + "X" + (last_level + 1));
        // The body repeats the same level label, then a newline and "<by> <steps> <steps word>"
        // built from three string resources.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_best_body) + " " + last_level + "." + last_sub_level + " " + (last_level + 1) + "X" + (last_level + 1) + "\n" + getResources().getString(R.string.share_best_by) + " " + steps + " " + getResources().getString(R.string.share_best_steps));
        // The chooser is titled with the app name; this screen is not finished, so the player
        // comes back to it afterwards.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.app_name)));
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
        // sounds is null when sound was off at creation.
        if (sounds != null) {
            sounds.release();
        }
    }

}
