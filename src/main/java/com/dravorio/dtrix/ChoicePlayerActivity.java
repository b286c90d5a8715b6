/*
 * Lists every stored player, ordered by _id, as a button built at run time, followed by a back
 * button, in the choice_layout_id layout. Each player button takes that player's _id as its view
 * id, so its click listener reads view.getId() to pass player_id to CheckPasswordActivity. The
 * sound fields are public and are read from the anonymous listeners. The cursor and database are
 * closed once the buttons are built.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ChoicePlayerActivity extends Activity {
    public SoundPool sounds;
    public int sButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_player_activity);
        if (MenuActivity.play_sound) {
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sButton = sounds.load(this, R.raw.button, 1);
        }

        MyDB DB = new MyDB(this);
        Cursor cursor = DB.db.rawQuery("SELECT _id, name, password FROM player ORDER BY _id", null);
        try {
            LinearLayout parentLayout = findViewById(R.id.choice_layout_id);
            // With no stored players this branch is skipped and only the back button appears.
            if (cursor.moveToFirst()) {
                do {
                    Button response = new Button(this);
                    // The view id carries the player's _id, so the listener needs neither the
                    // cursor nor a captured local.
                    response.setId(Integer.parseInt(cursor.getString(0)));
                    response.setText(cursor.getString(1));
                    response.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MenuActivity.play_sound) {
                                sounds.play(sButton, 1, 1, 0, 0, 1.5f);
                            }
                            Intent intent = new Intent(getApplicationContext(), CheckPasswordActivity.class);
                            intent.putExtra("player_id", view.getId());
                            startActivity(intent);
                            finish();
                        }
                    });
                    parentLayout.addView(response);
                } while (cursor.moveToNext());
            }
            Button back_button = new Button(this);
            // This label is a literal, not a string resource.
            back_button.setText("back");
            back_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (MenuActivity.play_sound) {
                        sounds.play(sButton, 1, 1, 0, 0, 1.5f);
                    }
                    Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            parentLayout.addView(back_button);
        } finally {
            // Closing here is enough, since the listeners keep only the view id and the shared
            // sound fields.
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
            sounds.release();
        }
    }
}
