/*
 * Checks the menu screen and the audio and back navigation shared by every screen, driving the app
 * through AppTest's helpers: each screen is launched or opened with next from the one that started
 * it. The audio test records every ShadowMediaPlayer the app creates through a create listener, so
 * players no field keeps can still be checked for source, volume and end state. It also reads the
 * menu's static SoundPool and MediaPlayer fields, which carry over from screen to screen. The back
 * test walks each screen in turn through its back helper.
 */
package com.dravorio.dtrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class MenuTest extends AppTest {

    @Test
    public void launcherOpensMenuWhoseButtonsLeadOn() throws Exception {
        Activity menu = launch();
        assertTrue(menu instanceof MenuActivity);
        // Music and sound both start switched on.
        assertTrue(((CheckBox) menu.findViewById(R.id.play_music)).isChecked());
        assertTrue(((CheckBox) menu.findViewById(R.id.play_sound)).isChecked());
        click(menu, R.string.new_game);
        assertTrue(next(menu) instanceof CreatePlayerActivity);
        // A fresh menu is launched for each button, so that each check starts from the menu
        // screen.
        menu = launch();
        click(menu, R.string.continue_game);
        assertTrue(next(menu) instanceof ChoicePlayerActivity);
        menu = launch();
        click(menu, R.string.about);
        assertTrue(next(menu) instanceof AboutActivity);
        menu = launch();
        // Quit finishes the menu itself instead of starting another screen.
        click(menu, R.string.quit);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutReturnsToMenuByButtonAndBack() throws Exception {
        Activity menu = launch();
        click(menu, R.string.about);
        Activity about = next(menu);
        click(about, R.string.back);
        assertTrue(next(about) instanceof MenuActivity);
        menu = launch();
        click(menu, R.string.about);
        about = next(menu);
        // Back is the second way out, and it must both start the menu and finish the about screen.
        about.onBackPressed();
        assertTrue(next(about) instanceof MenuActivity);
        assertTrue(about.isFinishing());
    }

    @Test
    public void soundsAndMusicFollowTheCheckBoxes() throws Exception {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // The listener keeps the shadow of each MediaPlayer the app creates, including short
        // effect players, so their source and volume can be checked after the screens have moved
        // on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        Activity game = newPlayer("cy", "pw");
        // newPlayer clicked menu and create-screen buttons, so the click sound must have played
        // from the menu's SoundPool.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getStaticField(MenuActivity.class, "sounds")).wasResourcePlayed(R.raw.button));
        assertEquals(R.raw.music, shadowOf(MenuActivity.mMediaPlayer).getSourceResId());
        assertTrue(MenuActivity.mMediaPlayer.isPlaying() && MenuActivity.mMediaPlayer.isLooping());
        // Column 1, row 2 is the left arrow of the first row, so this touch rotates the board and
        // plays the move sound from the board view's own SoundPool.
        touch(game, 1, 2);
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(board(game), "sounds")).wasResourcePlayed(R.raw.move));
        // Advancing the looper 300 ms moves the music on, so the position that back stores in
        // mMediaTime must be at least 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        game.onBackPressed();
        int stopped = MenuActivity.mMediaTime;
        assertTrue(stopped >= 300);
        game = continueAs("cy", "pw");
        // Continuing resumes the music from the stored position, not from the start.
        assertTrue(MenuActivity.mMediaPlayer.getCurrentPosition() >= stopped);
        // The first solve of 1.1 is a new best, so the screen after the matrix-completed one is
        // the best-result screen.
        Activity best = next(complete(game));
        // Each result sound comes from a player of its own, found in the created list with a
        // volume above zero.
        for (int sound : new int[]{R.raw.matrix_completed, R.raw.best_result}) {
            assertTrue(created.stream().anyMatch(shadow -> shadow.getSourceResId() == sound && shadow.getLeftVolume() > 0));
        }
        // the audible player is the one kept in the shared field, and plays on
        assertEquals(R.raw.best_result, shadowOf(MenuActivity.mMediaPlayer).getSourceResId());
        assertTrue(MenuActivity.mMediaPlayer.isPlaying() && shadowOf(MenuActivity.mMediaPlayer).getLeftVolume() > 0);
        best.onBackPressed();

        // Switching both boxes off must hold for every screen started from this menu afterwards.
        Activity menu = launch();
        ((CheckBox) menu.findViewById(R.id.play_music)).setChecked(false);
        ((CheckBox) menu.findViewById(R.id.play_sound)).setChecked(false);
        SoundPool menuSounds = ReflectionHelpers.getStaticField(MenuActivity.class, "sounds");
        // The played list is cleared and the player count saved, so any click sound or new
        // MediaPlayer from here on shows that the switches were ignored.
        shadowOf(menuSounds).clearPlayed();
        int players = created.size();
        // The quit click and the new-game clicks that follow would each play the click sound if
        // sound were still on.
        click(menu, R.string.quit);
        game = newPlayer(menu, "dee", "pw");
        touch(game, 1, 2);
        assertFalse(shadowOf(menuSounds).wasResourcePlayed(R.raw.button));
        assertEquals(players, created.size());
        // With sound off, the board view builds no SoundPool at all.
        assertNull(ReflectionHelpers.getField(board(game), "sounds"));
    }

    @Test
    public void backReturnsToMenuFromEveryScreenAndClosesTheMenu() throws Exception {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        Activity menu = launch();
        click(menu, R.string.new_game);
        // The create-player screen.
        back(next(menu));
        // The game screen of a new player.
        back(newPlayer("di", "pw"));
        menu = launch();
        click(menu, R.string.continue_game);
        back(next(menu));
        menu = launch();
        click(menu, R.string.continue_game);
        Activity choice = next(menu);
        button(choice, "di").performClick();
        // The password screen of the chosen player.
        back(next(choice));
        // The first solve of 1.1 leads on to the best-result screen.
        back(next(complete(continueAs("di", "pw"))));

        // offline, the result screens wait with their buttons
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The player is at 1.2, whose end opens the level-completed screen; the next solve, of
        // 2.1, opens the matrix-completed screen.
        back(complete(continueAs("di", "pw")));
        back(complete(continueAs("di", "pw")));
        progress(11, 12);
        // On the last board, 11.12, the solve opens the game-over screen.
        back(complete(continueAs("di", "pw")));

        // the music of every screen left is released, the result screens' as well
        assertTrue(created.stream().allMatch(shadow -> shadow.getState() == ShadowMediaPlayer.State.END));

        menu = launch();
        // Back on the menu closes the app's menu instead of opening another screen.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /**
     * Each screen's back must both finish that screen and start the menu.
     */
    private void back(Activity screen) throws Exception {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(next(screen) instanceof MenuActivity);
    }
}
