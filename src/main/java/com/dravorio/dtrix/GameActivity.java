/*
 * Runs one puzzle. It loads the player's record and saved step count from the local database,
 * reads the target grid from the levels resource, and builds a starting grid with the same
 * filled-cell count before showing DrawAndMotion. Target and player grids are static row-major int
 * arrays sized by cur_level, so the view reaches them through static helpers. A background thread
 * fetches a best-score line over HTTP, accepts it only when an MD5 check matches, and hands it to
 * the view on the UI thread. When the view reports a solved grid, completedMatrix moves to the
 * following puzzle, stores progress and the lowest step count, and opens the next screen.
 */
package com.dravorio.dtrix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameActivity extends Activity {

    /**
     * The current view; completedMatrix reads its step count and sets its fields through this
     * reference.
     */
    private static DrawAndMotion DaM;
    public static String name;
    public static Integer player_id;
    /**
     * cur_level and cur_sub_level are the puzzle being played, level and sub_level are the
     * player's stored progress, and next_level and next_sub_level are the puzzle that follows in
     * the levels resource.
     */
    public static int cur_level,cur_sub_level,level,sub_level,next_level,next_sub_level;

    /**
     * The grid side is cur_level+1; 512 entries hold grids up to 22 by 22.
     */
    public static int[] matrix, result_matrix;

    /**
     * Global best step count written by the fetch thread; it stays 0 when none is accepted.
     */
    public int best;
    private int MAX_LEVEL=12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_activity);

        // Music resumes at the position saved when the previous screen released its player.
        if (MenuActivity.play_music) {
            MenuActivity.mMediaPlayer = MediaPlayer.create(this, R.raw.music);
            MenuActivity.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MenuActivity.mMediaPlayer.setLooping(true);
            MenuActivity.mMediaPlayer.setVolume(0.8f, 0.8f);
            MenuActivity.mMediaPlayer.seekTo(MenuActivity.mMediaTime);
            MenuActivity.mMediaPlayer.start();
        }

        Bundle extras = getIntent().getExtras();
        player_id = extras.getInt("player_id");
        cur_level = extras.getInt("level");
        cur_sub_level = extras.getInt("sub_level");

        MyDB DB = new MyDB(this);

        // If no player row matches the id, nothing below runs and the screen keeps the layout set
        // above.
        Cursor cursor = DB.db.rawQuery("SELECT name, level, sub_level FROM player WHERE _id = "+player_id, null);
        try {
            if (cursor.moveToFirst()) {
                name= cursor.getString(0);
                level = Integer.parseInt(cursor.getString(1));
                sub_level = Integer.parseInt(cursor.getString(2));

                int steps=0;
                // steps stays 0 when the player has no record for this puzzle, and the view then
                // shows it as not available.
                Cursor pcursor = DB.db.rawQuery("SELECT steps FROM player_steps WHERE level = "+cur_level+" AND sub_level = "+cur_sub_level+" AND player_id = "+player_id, null);
                try {
                    if (pcursor.moveToFirst()) {
                        steps = Integer.parseInt(pcursor.getString(0));
                    }
                }  finally {
                    pcursor.close();
                }

                // The arrays are created before getLevel fills them and before the view, which
                // reads them, is built.
                matrix = new int[512];
                result_matrix = new int[512];
                getLevel();

                DaM = new DrawAndMotion(this);
                DaM.GA=this;
                DaM.level=cur_level;
                DaM.sub_level=cur_sub_level;
                DaM.my_best_steps=steps;
                DaM.lock=false;

                setContentView(DaM);
                DaM.requestFocus(); //necessary for touch events
                DaM.invalidate();

                new Thread(new Runnable(){
                    public void run(){
                        try {
                            URL u = new URL("http://scores.example/result.php?level="+cur_level+"&sub_level="+cur_sub_level+"&best=yes");
                            URLConnection c = u.openConnection();
                            c.connect();
                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            String rline;
                            try {
                                rline = in.readLine();
                            } finally {
                                in.close();
                            }
                            String[] separated;
                            best=0;
                            // The reply is either "0" for no best or "hash:value". The value is
                            // accepted only when the MD5 of a fixed prefix, a bar and the value
                            // equals the hash; otherwise best stays 0.
                            if (!rline.equals("0")) {
                                separated = rline.split(":");
                                String check = MD5("SALT_PLACEHOLDER|"+separated[1]);
                                if (check.equals(separated[0])) best=Integer.parseInt(separated[1]);
                            }
                            // The view's fields are changed and redrawn on the UI thread, so the
                            // result is posted there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    DaM.best_result=best;
                                    DaM.invalidate();
                                }
                            });
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }  catch (Exception e) { e.printStackTrace(); }
                    }
                }).start();
            }
        } finally {
            cursor.close();
            DB.close();
        }
    }

    /**
     * Reads the levels resource line by line: "--" starts the next level at sub-level 1, "-"
     * starts the next sub-level, and any other line is one row of digits. Rows of the current
     * puzzle go into matrix, and the first row of a later puzzle records next_level and
     * next_sub_level and ends the read.
     */
    private void getLevel () {
        InputStream fis = null;
        try {
            int x, y, lvl=0, subl=0, fill=0, index=0;
            String line;

            fis = getResources().openRawResource(R.raw.levels);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            while ((line = br.readLine()) != null) {
                if (line.equals("--")) {
                    lvl++;subl=1;
                    continue;
                }
                if (line.equals("-")) {
                    subl++;
                    continue;
                }
                if (lvl==cur_level && subl==cur_sub_level) {
                    for (x = 0; x < line.length(); x++) {
                        // Subtracting 48, the code of '0', turns each digit character into its
                        // value. fill sums these values, which for rows of 0s and 1s is the count
                        // of filled cells.
                        matrix[index]=line.charAt(x)-48;
                        fill +=matrix[index];
                        index++;
                    }
                    continue;
                }
                if (lvl>cur_level || (lvl==cur_level && subl>cur_sub_level)) {
                    next_level=lvl;
                    next_sub_level=subl;
                    break;
                }
            }
            br.close();

            // yp is the last target index written, so the starting grid is filled inward from both
            // ends of the same range.
            int yp=index-1, xp=0;

            index=0;
            for (y=0; y<=cur_level; y++) {
                for (x = 0; x <= cur_level; x++) {
                    result_matrix[index] = 0;
                    index++;
                }
            }

            // spread the filled cells alternately from the start and from the end
            index=0;
            // With fill 3 on a 2 by 2 grid (yp 3): odd 3 sets cell 3, even 2 sets cell 0, and odd
            // 1 sets cell 2, giving 1,0,1,1. The grid holds as many ones as the target, laid out
            // differently.
            for (y=0; y<=cur_level; y++) {
                for (x = 0; x <= cur_level; x++) {
                    if (fill > 0) {
                        if (fill % 2 == 0) {
                            result_matrix[index] = 1;
                            index++;
                        } else {
                            result_matrix[yp-xp] = 1;
                            xp++;
                        }
                        fill--;
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Row-major index: on a 4 by 4 grid (cur_level 3), x=1 and y=2 is entry 4*2+1 = 9.
     */
    public static int getCell (int x, int y) {
        return matrix[(cur_level +1)*y+x];
    }
    public static void setCell (int x, int y, int v) {
        matrix[(cur_level +1)*y+x]=v;
    }

    public static int getResultCell (int x, int y) {
        return result_matrix[(cur_level + 1)*y+x];
    }
    public static void setResultCell (int x, int y, int v) {
        result_matrix[(cur_level + 1)*y+x]=v;
    }

    /**
     * Compares only the first (cur_level+1)^2 entries; the rest of the 512 are ignored.
     */
    public Boolean isMatrix() throws Exception {
        int x,y,index=0;

        for (y=0; y<=cur_level; y++)
            for (x = 0; x <= cur_level; x++)
            {
                if (result_matrix[index]!= matrix[index])return false;
                index++;
            }
        return true;
    }

    /**
     * The next screen is chosen by where the following puzzle falls. If it is MAX_LEVEL, game
     * over; if it opens a level beyond the stored progress, level completed; otherwise, puzzle
     * completed.
     */
    public Boolean completedMatrix(int step) throws Exception {
        Intent intent = new Intent(getApplicationContext(), MatrixCompletedActivity.class);
        if (next_level>level || next_level==MAX_LEVEL) {
            if (next_level==MAX_LEVEL) intent = new Intent(getApplicationContext(), GameOverActivity.class);
            else intent = new Intent(getApplicationContext(), LevelCompletedActivity.class);
        }

        DaM.level=cur_level;
        DaM.sub_level=cur_sub_level;

        // Everything below runs only when the levels resource had a later puzzle; otherwise the
        // method returns without leaving the screen.
        if (next_level>cur_level || (next_level==cur_level && next_sub_level>cur_sub_level)) {
            int last_level=cur_level;
            int last_sub_level=cur_sub_level;

            DaM.level = cur_level=next_level;
            DaM.sub_level = cur_sub_level=(next_level>cur_level) ? 1 : next_sub_level;

            // Progress is stored only when it moves forward, so replaying an earlier puzzle never
            // lowers it. Reaching MAX_LEVEL updates the fields but not the row.
            if (next_level>level || (next_level==level && next_sub_level>sub_level)) {
                sub_level=(next_level>level) ? 1 : next_sub_level;
                level=next_level;

                MyDB DB = new MyDB(this);
                try {
                    if (next_level!=MAX_LEVEL) DB.db.execSQL("UPDATE player SET level = "+level+", sub_level = "+sub_level+"  WHERE _id = "+player_id);
                } finally {
                    DB.close();
                }
            }

            MyDB DB = new MyDB(this);
            try {
                // The first statement inserts a row the first time; the second lowers steps only
                // when the new count is smaller, keeping the player's best per puzzle.
                String sql="INSERT OR IGNORE INTO player_steps (player_id, level, sub_level, steps) VALUES("+player_id+", "+last_level+", "+last_sub_level+", "+DaM.step+")";
                DB.db.execSQL(sql);
                sql="UPDATE player_steps SET steps = "+DaM.step+" WHERE player_id = "+player_id+" AND level = "+last_level+" AND sub_level = "+last_sub_level+" AND steps > "+DaM.step;
                DB.db.execSQL(sql);
            } finally {
                DB.close();
            }

            // cur_level and cur_sub_level now name the following puzzle, while last_level and
            // last_sub_level name the one just solved.
            intent.putExtra("player_id", player_id );
            intent.putExtra("level", cur_level);
            intent.putExtra("sub_level", cur_sub_level);
            intent.putExtra("steps", DaM.step);
            intent.putExtra("best", best);
            intent.putExtra("last_level", last_level);
            intent.putExtra("last_sub_level", last_sub_level);

            DaM.lock=false;

            // Saves the music position and releases the player, so the next screen can resume from
            // that position.
            if (MenuActivity.play_music) {
                MenuActivity.mMediaTime=MenuActivity.mMediaPlayer.getCurrentPosition();
                MenuActivity.mMediaPlayer.release();
            }
            startActivity(intent);
            finish();
        }
        return true;
    }

    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR with 0x100 makes every byte three hex digits, and substring drops the leading
                // 1. Byte 0x0a becomes "10a" and then "0a", keeping the zero.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when MessageDigest has no MD5 provider.
        return null;
    }

    @Override
    public void onBackPressed() {
        // Same music hand-off as after a solved puzzle, then back to the menu.
        if (MenuActivity.play_music) {
            MenuActivity.mMediaTime=MenuActivity.mMediaPlayer.getCurrentPosition();
            MenuActivity.mMediaPlayer.release();
        }
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MenuActivity.play_music)
            try {
                // An IllegalStateException from the player is caught and ignored.
                if (MenuActivity.mMediaPlayer.isPlaying()) MenuActivity.mMediaPlayer.pause();
            } catch (IllegalStateException e) {
            }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts music each time the screen becomes visible, including after onPause.
        if (MenuActivity.play_music) MenuActivity.mMediaPlayer.start();
    }
}
