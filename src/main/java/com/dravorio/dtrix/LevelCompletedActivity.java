/*
 * Shows the level-completed screen with the steps and best count from the launching intent, and
 * plays the level-completed track through the shared MenuActivity.mMediaPlayer. A worker thread
 * checks the result with the score server. If isOnline passes and the server's first reply line
 * equals the signed "yes" token, the thread releases the music and moves straight to
 * BestResultActivity; otherwise it shows the continue and restart buttons through
 * continue_buttonShow on the UI thread. Continue starts GameActivity on level and sub_level,
 * restart on last_level and last_sub_level, and back returns to MenuActivity.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LevelCompletedActivity extends Activity {

    /**
     * Static, so the worker thread and button handlers see the values from the most recent
     * onCreate; a new instance overwrites them.
     */
    public static Integer player_id;
    public static int level;
    public static int sub_level;
    public static int last_level;
    public static int last_sub_level;
    public static int steps, best;
    /**
     * button is the continue button; continue_buttonShow makes both visible together.
     */
    public static Button button, restart_button;

    /**
     * Created only when play_sound is on; onDestroy releases it only if non-null.
     */
    private SoundPool sounds;
    private int sButton;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_completed_activity);

        // Keeps the audible copy at 0.8 volume in music, starts and releases a silent second copy,
        // then restores the audible one so the shared field owns the playing track.
        if(MenuActivity.play_music){
            MenuActivity.mMediaPlayer = MediaPlayer.create(this, R.raw.level_completed);
            MenuActivity.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MenuActivity.mMediaPlayer.setVolume(0.8f, 0.8f);
            MenuActivity.mMediaPlayer.start();
            MediaPlayer music = MenuActivity.mMediaPlayer;
            MenuActivity.mMediaPlayer = MediaPlayer.create(this, R.raw.level_completed);
            MenuActivity.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MenuActivity.mMediaPlayer.setVolume(0.0f, 0.0f);
            MenuActivity.mMediaPlayer.start();
            MenuActivity.mMediaPlayer.release();
            MenuActivity.mMediaPlayer = music;
        }

        if(MenuActivity.play_sound){
            this.sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            this.sButton = this.sounds.load(this, R.raw.button, 1);
        }

        // Missing keys read as 0; missing extras throw a NullPointerException before any result is
        // shown.
        Bundle extras = getIntent().getExtras();
        player_id = extras. getInt("player_id");
        level = extras. getInt("level");
        sub_level = extras. getInt("sub_level");
        last_level = extras. getInt("last_level");
        last_sub_level = extras. getInt("last_sub_level");
        steps = extras. getInt("steps");
        best = extras. getInt("best");

        button = findViewById(R.id.continue_button);
        restart_button = findViewById(R.id.restart_button);
        TextView result_label = findViewById(R.id.matrix_result_label);
        result_label.setText(getString(R.string.game_my_best)  + " " + Integer.toString(steps) + ", " + getString(R.string.game_best)  + " " + Integer.toString(best));

        // Submit the signed result; a signed "yes" reply means a new best result
        new Thread(new Runnable() {
            public void run() {
                try {
                    // isOnline does network I/O, so it must run here off the UI thread. When it
                    // returns false, nothing is sent and the buttons appear at once.
                    if(isOnline()){
                        // For last_level 3, last_sub_level 2 and 17 steps, the hashed text ends
                        // '|3|2|17' after the fixed prefix.
                        String signiture = MD5("SIGN_SALT_PLACEHOLDER|" + last_level + "|" + last_sub_level + "|" + steps);
                        URL result = new URL("http://scores.example/result.php?level=" + last_level + "&sub_level=" + last_sub_level + "&steps=" + steps + "&sign=" + signiture);

                        URLConnection yc = result.openConnection();
                        yc.connect();

                        final BufferedReader br = new BufferedReader(new InputStreamReader(yc.getInputStream()));
                        String input;
                        try {
                            // Only the first reply line matters; finally closes the reader even
                            // when reading throws.
                            input = br.readLine();
                        } finally {
                            br.close();
                        }

                        // The expected token is the MD5 hex of the same prefix plus '|yes'. An
                        // empty reply leaves input null, so equals throws and the final catch
                        // shows the buttons.
                        String signiture_yes = MD5("SIGN_SALT_PLACEHOLDER|yes");
                        if(input.equals(signiture_yes)){
                            // Forwards both level pairs and steps, but not best.
                            Intent intent = new Intent(getApplicationContext(), BestResultActivity.class);
                            intent.putExtra("player_id", player_id);
                            intent.putExtra("level", level);
                            intent.putExtra("sub_level", sub_level);
                            intent.putExtra("last_level", last_level);
                            intent.putExtra("last_sub_level", last_sub_level);
                            intent.putExtra("steps", steps);
                            // Released before leaving because the shared player holds this
                            // screen's track.
                            if(MenuActivity.play_music){
                                MenuActivity.mMediaPlayer.release();
                            }
                            startActivity(intent);
                            finish();
                        }else{
                            // Any other first line, such as an error page, leaves the player on
                            // this screen with both buttons.
                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    continue_buttonShow();
                                }
                            });
                        }

                    }else{
                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                continue_buttonShow();
                            }
                        });
                    }
                }catch (MalformedURLException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            continue_buttonShow();
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            continue_buttonShow();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reached here through runOnUiThread from the worker thread, since views must be changed on
     * the UI thread.
     */
    public void continue_buttonShow(){
        button.setVisibility(View.VISIBLE);
        restart_button.setVisibility(View.VISIBLE);
    }

    public void continue_buttonOnClick(View v){
        if(MenuActivity.play_sound){
            sounds.play(sButton, 1.0f, 1.0f, 0, 0, 1.5f);
        }

        // Continue moves on to level and sub_level, whereas restart below replays last_level and
        // last_sub_level.
        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.putExtra("player_id", player_id);
        intent.putExtra("level", level);
        intent.putExtra("sub_level", sub_level);
        if(MenuActivity.play_music){
            MenuActivity.mMediaPlayer.release();
        }
        startActivity(intent);
        finish();
    }

    public void restart_buttonOnClick(View v){
        if(MenuActivity.play_sound){
            sounds.play(sButton, 1.0f, 1.0f, 0, 0, 1.5f);
        }

        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.putExtra("player_id", player_id);
        intent.putExtra("level", last_level);
        intent.putExtra("sub_level", last_sub_level);
        if(MenuActivity.play_music){
            MenuActivity.mMediaPlayer.release();
        }
        startActivity(intent);
        finish();
    }

    // Lowercase hex MD5 digest of the given text, or null if MD5 is unavailable
    public String MD5(String text) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Each byte becomes two lowercase hex digits: OR with 0x100 makes three digits and
                // substring(1,3) drops the leading 1, so 0x05 gives '105' then '05'.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Back leads to MenuActivity instead of the previous screen, releasing music first.
     */
    @Override
    public void onBackPressed() {
        if(MenuActivity.play_music){
            MenuActivity.mMediaPlayer.release();
        }
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
        finish();
    }

    // True when a network is connected and the score server answers with HTTP 200
    public boolean isOnline() {
        // A request goes out only when the active network reports connected; with no active
        // network, getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL("http://scores.example");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // The 3000 ms limit covers connecting; a refused connection or a timeout lands in
                // the IOException catch and yields false.
                urlc.setConnectTimeout(3000);
                urlc.connect();
                int responseCode = urlc.getResponseCode();
                // Only the status code is read before disconnecting; the body is ignored.
                urlc.disconnect();

                // Only HTTP 200 counts, so a 404 or a redirect from the server root gives false.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    return true;
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Frees the sound pool if onCreate made one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(sounds != null){
            sounds.release();
        }
    }

}
