/*
 * Lets a chosen player enter a password and then either play from a level reached so far or delete
 * the profile. onCreate reads the player's stored level and sub_level and fills the spinner with
 * one entry per sub-level from 1.1 up to that point, selecting the last. Continue turns the
 * selected spinner position back into a level and sub-level pair and starts GameActivity only if a
 * row matches both the id and the password. Remove deletes the player and their step rows on a
 * match. Both handlers read player_id again from the intent extras.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CheckPasswordActivity extends Activity {
    private SoundPool sounds;
    private int sButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_password_activity);
        if (MenuActivity.play_sound) {
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sButton = sounds.load(this, R.raw.button, 1);
        }

        Bundle extras = getIntent().getExtras();
        Integer player_id = extras.getInt("player_id");

        MyDB DB = new MyDB(this);
        // The id is joined into the SQL text here, while the handlers below bind it as an
        // argument.
        Cursor cursor = DB.db.rawQuery("SELECT level, sub_level FROM player WHERE _id = " + player_id, null);
        try {
            if (cursor.moveToFirst()) {
                Spinner spinner = findViewById(R.id.levels);
                List<String> list = new ArrayList<String>();
                // Both columns are read as strings and parsed to int.
                int level = Integer.parseInt(cursor.getString(0));
                int sub_level = Integer.parseInt(cursor.getString(1));
                // Starts at -1 and goes up once per added entry, so it ends as the index of the
                // last entry.
                int pos = -1;
                // Each earlier level l lists l + 1 sub-levels and the current level stops at the
                // stored sub_level. For example, level 2 with sub_level 2 gives 1.1, 1.2, 2.1,
                // 2.2, and pos 3 selects 2.2.
                for (int l = 1; l <= level; l++) {
                    int cl;
                    if (l == level) cl = sub_level;
                    else cl = l + 1;
                    for (int s_l = 1; s_l <= cl; s_l++) {
                        list.add("Level " + l + "." + s_l + " " + (l + 1) + "X" + (l + 1));
                        pos++;
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
                spinner.setSelection(pos);
            }
        } finally {
            cursor.close();
            DB.close();
        }
    }

    public void continue_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        EditText player_password = findViewById(R.id.player_password);
        String password = player_password.getText().toString();
        // Single quotes are stripped before matching, as CreatePlayerActivity strips them before
        // storing, so a password typed with quotes still matches its stored form.
        password = password.replaceAll("'", "");

        Bundle extras = getIntent().getExtras();
        Integer player_id = extras.getInt("player_id");

        Spinner spinner = findViewById(R.id.levels);
        Integer position = spinner.getSelectedItemPosition();

        MyDB DB = new MyDB(this);
        Cursor cursor = DB.db.rawQuery("SELECT _id, name, level FROM player WHERE _id = ? AND password = ?", new String[]{String.valueOf(player_id), password});
        try {
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(getApplicationContext(), GameActivity.class);
                intent.putExtra("player_id", player_id);
                int level = Integer.parseInt(cursor.getString(2));
                // Reverses the spinner listing: position goes down by one for each sub-level, with
                // l + 1 per level, and the loops stop as soon as it goes below 0, leaving l and
                // s_l on the chosen entry. For example, position 3 with level 2 steps 1.1 to 2,
                // 1.2 to 1, 2.1 to 0 and 2.2 to -1, so the result is 2.2.
                int l, s_l = 1;
                for (l = 1; l <= level; l++) {
                    for (s_l = 1; s_l <= l + 1; s_l++) {
                        position--;
                        if (position < 0) break;
                    }
                    // This second check leaves the outer loop too; otherwise l would move on to
                    // the next level.
                    if (position < 0) break;
                }
                intent.putExtra("level", l);
                intent.putExtra("sub_level", s_l);
                startActivity(intent);
                finish();
            } else {
                TextView textview = findViewById(R.id.player_info_label);
                // On a wrong password the screen stays open and shows the error label.
                textview.setText(R.string.player_info_wrong_password_label);
                textview.setVisibility(View.VISIBLE);
            }
        } finally {
            cursor.close();
            DB.close();
        }
    }

    public void remove_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        EditText player_password = findViewById(R.id.player_password);
        String password = player_password.getText().toString();
        password = password.replaceAll("'", "");

        Bundle extras = getIntent().getExtras();
        Integer player_id = extras.getInt("player_id");

        MyDB DB = new MyDB(this);
        Cursor cursor = DB.db.rawQuery("SELECT _id, name FROM player WHERE _id = ? AND password = ?", new String[]{String.valueOf(player_id), password});
        try {
            if (cursor.moveToFirst()) {
                // The player row is deleted first, then that player's rows in player_steps.
                DB.db.execSQL("DELETE FROM player WHERE _id = ? AND password = ?", new Object[]{player_id, password});
                DB.db.execSQL("DELETE FROM player_steps WHERE player_id = " + player_id);
                finish();
            }
        } finally {
            cursor.close();
            DB.close();
            // Runs whether or not the password matched, so remove always ends by returning to the
            // menu.
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void back_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void onBackPressed() {
        // Releases the shared music player when music is on, before the menu starts.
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
