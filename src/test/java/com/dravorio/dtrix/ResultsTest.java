/*
 * Checks the screens that follow a solved board: matrix completed, level completed, best result
 * and game over. Their labels and buttons depend on the best count the score server answers
 * through the HTTP proxy that AppTest sets, so the tests also run them with the server closed,
 * with a server that answers with no body, and with no active network, using await until the
 * buttons show. Sharing is checked through the chooser intent that the share button starts.
 */
package com.dravorio.dtrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResultsTest extends AppTest {

    @Test
    public void newBestOpensBestResultElseContinueAndRestart() throws Exception {
        Activity game = newPlayer("ann", "pw");
        Activity done = complete(game);
        int steps = board(game).step;
        // On a first solve the player's best is this solve, and the server has no best for the
        // board yet, shown as 0.
        assertEquals("My best " + steps + ", Best 0", label(done));
        // A new best leads on to the best-result screen, which is given the step count.
        Activity best = next(done);
        assertTrue(best instanceof BestResultActivity);
        assertEquals(steps, best.getIntent().getIntExtra("steps", 0));

        // the same board again, in more steps: no new best
        click(best, R.string.restart);
        game = next(best);
        touch(game, 1, 2);
        touch(game, 1, 2);
        Activity again = complete(game);
        // The buttons are checked only after await has run the main looper until both show.
        await(() -> buttonsShown(again));
        // Restart reopens 1.1; the result screen is still usable, so continue is clicked on it
        // afterwards.
        click(again, R.string.restart);
        next(again);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        click(again, R.string.continue_game);
        game = next(again);
        // Continue opens the next board, 1.2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));

        // Ending 1.2, the last board of level 1, opens the level-completed screen, and since this
        // is the first solve of 1.2 it leads on to the best-result screen.
        Activity level = complete(game);
        assertTrue(level instanceof LevelCompletedActivity);
        assertTrue(next(level) instanceof BestResultActivity);
    }

    @Test
    public void withoutServerNetworkOrAnswerTheResultScreensOfferTheirButtons() throws Exception {
        Activity game = newPlayer("bo", "pw");
        // With the score server closed, the proxy connection fails, yet the matrix-completed
        // screen must still show its buttons.
        server.close();
        Activity done = complete(game);
        assertTrue(done instanceof MatrixCompletedActivity);
        await(() -> buttonsShown(done));
        progress(11, 12);
        Activity over = complete(continueAs("bo", "pw"));
        assertTrue(over instanceof GameOverActivity);
        // The game-over screen needs only its restart button to show.
        await(() -> over.findViewById(R.id.restart_button).isShown());

        // a server that answers every request with 200 and no body
        try (ServerSocket empty = new ServerSocket(0)) {
            // The thread reads each request's headers up to the blank line, answers with an empty
            // 200, and closes the socket; once the server socket is closed, accept throws and the
            // loop ends.
            new Thread(() -> {
                while (!empty.isClosed()) {
                    try (Socket client = empty.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (IOException e) {
                    }
                }
            }).start();
            // The proxy port is changed in place, so the next requests go to this server.
            System.setProperty("http.proxyPort", String.valueOf(empty.getLocalPort()));
            // From 1.2 the next solve opens the level-completed screen, and the one after, of 2.1,
            // the matrix-completed screen.
            progress(1, 2);
            Activity level = complete(continueAs("bo", "pw"));
            assertTrue(level instanceof LevelCompletedActivity);
            await(() -> buttonsShown(level));
            Activity matrix = complete(continueAs("bo", "pw"));
            assertTrue(matrix instanceof MatrixCompletedActivity);
            await(() -> buttonsShown(matrix));
        }

        // With no active network, the level-completed screen after 2.3 must still offer its
        // buttons.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        progress(2, 3);
        Activity level = complete(continueAs("bo", "pw"));
        assertTrue(level instanceof LevelCompletedActivity);
        await(() -> buttonsShown(level));
    }

    @Test
    public void bestResultSharesContinuesAndRestartsWithTheBestShown() throws Exception {
        // The first solve of 1.1 leads to the best-result screen.
        Activity best = next(complete(newPlayer("cal", "pw")));
        int steps = best.getIntent().getIntExtra("steps", 0);
        assertEquals("New best result! Steps: " + steps, ((TextView) best.findViewById(R.id.best_result_steps)).getText().toString());
        // Share starts a chooser around a plain-text send intent naming the board and the steps.
        Intent send = shared(best);
        assertEquals("text/plain", send.getType());
        assertEquals("New best in DTrix: 1.1 2X2", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I set the best result on board 1.1 2X2\nin " + steps + " steps", send.getStringExtra(Intent.EXTRA_TEXT));

        // Continue opens the next board, 1.2, and restart, clicked on the same best-result screen,
        // reopens 1.1.
        click(best, R.string.continue_game);
        next(best);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        click(best, R.string.restart);
        Activity game = next(best);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        // the server's best and the player's own, on the board
        await(() -> board(game).best_result == steps);
        assertEquals(steps, board(game).my_best_steps);
    }

    @Test
    public void gameOverSendsTheResultThenOffersRestartShareAndQuit() throws Exception {
        newPlayer("dot", "pw");
        // At 11.12 this solve is of the last board.
        progress(11, 12);
        Activity game = continueAs("dot", "pw");
        Activity over = complete(game);
        int steps = board(game).step;
        // The server has no best for the board yet, shown as 0.
        assertEquals("My best " + steps + ", Best 0", label(over));
        await(() -> over.findViewById(R.id.restart_button).isShown());
        Intent send = shared(over);
        assertEquals("DTrix completed", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I have solved every board of DTrix!", send.getStringExtra(Intent.EXTRA_TEXT));
        // Quit opens the menu, and the same screen's restart then reopens the last board, 11.12.
        click(over, R.string.quit);
        assertTrue(next(over) instanceof MenuActivity);
        click(over, R.string.restart);
        Activity replay = next(over);
        assertEquals(Arrays.asList(11, 12), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        // the server kept the result that was sent
        await(() -> board(replay).best_result == steps);
    }

    /**
     * True once both buttons are on screen; used with await while the screen waits on the server.
     */
    private static boolean buttonsShown(Activity screen) {
        return screen.findViewById(R.id.continue_button).isShown() && screen.findViewById(R.id.restart_button).isShown();
    }

    /**
     * The result text of the matrix-completed and game-over screens.
     */
    private static String label(Activity screen) {
        return ((TextView) screen.findViewById(R.id.matrix_result_label)).getText().toString();
    }

    /** Share: the chooser's ACTION_SEND intent. */
    private static Intent shared(Activity screen) {
        // The click must start a chooser as the next activity, carrying the send intent as its
        // EXTRA_INTENT.
        click(screen, R.string.share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
