/*
 * Registers a new player from the name, password and confirmation fields, then starts GameActivity
 * at level 1.1 for the new row. Single quotes are stripped from all three inputs before the name
 * is looked up. Only a non-empty name that is not yet stored moves on to the password check, which
 * needs a non-empty password equal to the confirmation. After the insert, the row is selected
 * again to get its _id. Failures show one of two messages in player_info_label and keep the screen
 * open.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class CreatePlayerActivity extends Activity {
    private SoundPool sounds;
    private int sButton;
    public TextView textview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_player_activity);
        if (MenuActivity.play_sound) {
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sButton = sounds.load(this, R.raw.button, 1);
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

    public void continue_buttonOnClick(View view) {
        if (MenuActivity.play_sound) {
            sounds.play(sButton, 1, 1, 0, 0, 1.5f);
        }
        EditText player_name = findViewById(R.id.player_name);
        EditText player_password = findViewById(R.id.player_password);
        EditText player_confirm = findViewById(R.id.player_confirm);

        // Quotes are stripped here, so names that differ only in quotes count as the same name.
        String name = player_name.getText().toString().replaceAll("'", "");
        String password = player_password.getText().toString().replaceAll("'", "");
        String confirm = player_confirm.getText().toString().replaceAll("'", "");

        MyDB DB = new MyDB(this);
        Cursor cursor = DB.db.rawQuery("SELECT _id FROM player WHERE name = ?", new String[]{name});
        try {
            // The else branch covers both a taken name and an empty name, and shows the same
            // nickname message for each.
            if (!cursor.moveToFirst() && !name.equals("")) {
                if (!password.equals("") && password.equals(confirm)) {
                    // A new player always starts at level 1, sub_level 1, the same pair sent in
                    // the extras below.
                    String sql = "INSERT OR IGNORE INTO player (name, password, level, sub_level) VALUES(?, ?, 1, 1)";
                    DB.db.execSQL(sql, new Object[]{name, password});
                    // The first cursor is closed before the variable is reassigned, so the finally
                    // block closes the second one.
                    cursor.close();
                    // Selected again by name and password to get the new _id; if no row comes
                    // back, nothing happens and the screen stays open.
                    cursor = DB.db.rawQuery("SELECT _id FROM player WHERE name = ? AND password = ?", new String[]{name, password});
                    if (cursor.moveToFirst()) {
                        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
                        intent.putExtra("player_id", Integer.parseInt(cursor.getString(0)));
                        intent.putExtra("level", 1);
                        intent.putExtra("sub_level", 1);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    TextView textview = findViewById(R.id.player_info_label);
                    // Shown for an empty password and for a confirmation that does not match.
                    textview.setText(R.string.player_info_wrong_password_label);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                cursor.close();
                TextView textview = findViewById(R.id.player_info_label);
                textview.setText(R.string.player_info_wrong_nick_label);
                textview.setVisibility(View.VISIBLE);
            }
        } finally {
            cursor.close();
            DB.close();
        }
    }

    public void onBackPressed() {
        if (MenuActivity.play_music) {
            // Releases the shared music player when music is on, before the menu starts.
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
            // sounds is null when sound was off at creation.
            sounds.release();
        }
    }

}
