/*
 * Runs the main menu: it copies the music and sound checkboxes into the public static flags
 * play_music and play_sound, plays a click sample when sound is on, then opens the chosen screen
 * and finishes itself. Each button handler reads both boxes again before acting, so the flags hold
 * the box states as of the latest click. The SoundPool and its sample ID are static and loaded
 * only on the first onCreate in the process, and every handler relies on them existing.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class MenuActivity extends Activity
{
	public static MediaPlayer mMediaPlayer;
	public static int mMediaTime = 0;
	
	private static SoundPool sounds;
	/**
	 * Sample ID returned by load and passed to every play call.
	 */
	private static int sButton; 
	
	/**
	 * Boxed values; onCreate sets both before any handler or back press unboxes them.
	 */
	public static Boolean play_music, play_sound;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        
        CheckBox play_music_chb = findViewById(R.id.play_music);
    	// First values come from the checkbox states in the layout.
    	play_music = play_music_chb.isChecked();
    	
        CheckBox play_sound_chb = findViewById(R.id.play_sound);
    	play_sound = play_sound_chb.isChecked();
    	
    	if (play_music)
    	{
    	    mMediaPlayer = new MediaPlayer();
    	    mMediaPlayer.release();
    	}
    	
    	// One pool serves every menu, made whatever the sound box says, so that checking it later
    	// finds one.
    	if (sounds == null)
    	{
	        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	        // SoundPool loads asynchronously, so a click right after the first start can be silent
	        // until loading ends.
	        sButton = sounds.load(this, R.raw.button, 1);
    	}
    }
	
	public void new_buttonOnClick (View view)
	{
	    CheckBox play_music_chb = findViewById(R.id.play_music);
    	play_music = play_music_chb.isChecked();
    	
        CheckBox play_sound_chb = findViewById(R.id.play_sound);
    	play_sound = play_sound_chb.isChecked();
    	
    	if (play_sound)
	    	sounds.play(sButton, 1, 1, 0, 0, 1.5f);
    	
    	Intent intent = new Intent(getApplicationContext(), CreatePlayerActivity.class);
        startActivity(intent);
        // Finishing removes the menu from the back stack, so back on the next screen does not
        // return here.
        finish();
	}

	public void continue_buttonOnClick (View view)
	{
	    CheckBox play_music_chb = findViewById(R.id.play_music);
    	play_music = play_music_chb.isChecked();
    	
        CheckBox play_sound_chb = findViewById(R.id.play_sound);
    	play_sound = play_sound_chb.isChecked();
    	
    	if (play_sound)
	        sounds.play(sButton, 1, 1, 0, 0, 1.5f);
    	
    	Intent intent = new Intent(getApplicationContext(), ChoicePlayerActivity.class);
        startActivity(intent);
        finish();
	}

	public void about_buttonOnClick (View view)
	{
	    CheckBox play_music_chb = findViewById(R.id.play_music);
    	play_music = play_music_chb.isChecked();
    	
        CheckBox play_sound_chb = findViewById(R.id.play_sound);
    	play_sound = play_sound_chb.isChecked();
    	
    	if (play_sound)
	        sounds.play(sButton, 1, 1, 0, 0, 1.5f);
    	
    	Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
        startActivity(intent);
        finish();
	}

	public void quit_buttonOnClick (View view)
	{
	    CheckBox play_music_chb = findViewById(R.id.play_music);
    	play_music = play_music_chb.isChecked();
    	
        CheckBox play_sound_chb = findViewById(R.id.play_sound);
    	play_sound = play_sound_chb.isChecked();
    	
    	if (play_sound)
    	    sounds.play(sButton, 1, 1, 0, 0, 1.5f);

    	finish();
	}

    @Override
    public void onBackPressed() 
    {
    	// Uses the last stored flag rather than re-reading the checkbox.
    	if (play_sound)
	        sounds.play(sButton, 1, 1, 0, 0, 1.5f);

    	finish();
    }
}
