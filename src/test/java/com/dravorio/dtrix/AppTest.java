package com.dravorio.dtrix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import scores.ScoreServer;

/**
 * Drives the app the way a player does: from the launcher entry, through its buttons and touches,
 * with the score server stand-in reached as the proxy for scores.example.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A stand-in that the command line points the app at, as the README shows; else each test starts its own. */
    private static final String GIVEN_PORT = System.getProperty("http.proxyPort");
    protected ScoreServer server;

    @Before
    public void startServer() throws Exception {
        // The host's stand-in for a media decoder, so that MediaPlayer.create finds the raw files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (GIVEN_PORT != null) return;
        server = new ScoreServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /** MenuActivity, found through the manifest's launcher entry. */
    protected Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo;
        return start(intent.setClassName(info.packageName, info.name));
    }

    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // what earlier screens started, and the test did not open, is not what this one starts
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen that the given one has started last. */
    protected Activity next(Activity from) throws Exception {
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        return start(intent);
    }

    /** Waits, running the main looper, until the value is there (a screen's server reply). */
    protected static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static Button button(Activity activity, int text) {
        return button(activity, activity.getString(text));
    }

    protected static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) return (Button) view;
        }
        throw new AssertionError("no button " + text);
    }

    protected static void click(Activity activity, int text) {
        assertTrue(button(activity, text).performClick());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Menu > New, a new player with name and password: the game at 1.1. */
    protected Activity newPlayer(String name, String password) throws Exception {
        return newPlayer(launch(), name, password);
    }

    protected Activity newPlayer(Activity menu, String name, String password) throws Exception {
        click(menu, R.string.new_game);
        Activity create = next(menu);
        type(create, R.id.player_name, name);
        type(create, R.id.player_password, password);
        type(create, R.id.player_confirm, password);
        click(create, R.string.continue_game);
        return next(create);
    }

    /** Menu > Continue, the player's button and password: the game at the spinner's entry. */
    protected Activity continueAs(String name, String password) throws Exception {
        Activity check = checkPassword(name);
        type(check, R.id.player_password, password);
        click(check, R.string.continue_game);
        return next(check);
    }

    /** Menu > Continue and the player's button: the password screen. */
    protected Activity checkPassword(String name) throws Exception {
        Activity menu = launch();
        click(menu, R.string.continue_game);
        Activity choice = next(menu);
        assertTrue(button(choice, name).performClick());
        return next(choice);
    }

    /** The first column of the first row that the query gives, or -1. */
    protected static int query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        MyDB db = new MyDB(RuntimeEnvironment.getApplication());
        try (Cursor cursor = db.db.rawQuery(sql, values)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    protected static void update(String sql, Object... args) {
        MyDB db = new MyDB(RuntimeEnvironment.getApplication());
        db.db.execSQL(sql, args);
        db.close();
    }

    /** Moves every player's progress on to the board given, as if played so far. */
    protected static void progress(int level, int sub_level) {
        update("UPDATE player SET level = ?, sub_level = ?", level, sub_level);
    }

    protected static DrawAndMotion board(Activity game) {
        return (DrawAndMotion) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Touches the cell in column xt and row yt of the board's grid, the arrows being 1 and size+2. */
    protected static void touch(Activity game, int xt, int yt) {
        DrawAndMotion view = board(game);
        int cell = ReflectionHelpers.getField(view, "cellsize");
        int top = ReflectionHelpers.getField(view, "moffset");
        float x = 10 + (xt - 1) * cell + cell / 2f;
        float y = top - cell + (yt - 1) * cell + cell / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Touches the arrows of a shortest way (up to three moves) from the board to the target. */
    protected static void solve(Activity game) {
        int n = GameActivity.cur_level + 1;
        List<int[]> moves = new ArrayList<>();
        for (int depth = 0; !search(GameActivity.result_matrix.clone(), n, depth, moves); depth++) {
            assertTrue("no way found", depth < 3);
        }
        for (int[] move : moves) touch(game, move[0], move[1]);
    }

    private static boolean search(int[] board, int n, int depth, List<int[]> moves) {
        if (Arrays.equals(Arrays.copyOf(board, n * n), Arrays.copyOf(GameActivity.matrix, n * n))) return true;
        if (depth == 0) return false;
        for (int k = 0; k < n; k++) {
            for (int[] move : new int[][]{{1, k + 2}, {n + 2, k + 2}, {k + 2, 1}, {k + 2, n + 2}}) {
                moves.add(move);
                if (search(moved(board, n, move), n, depth - 1, moves)) return true;
                moves.remove(moves.size() - 1);
            }
        }
        return false;
    }

    /** The board after a touch on the arrow at move: its row or column rotated one cell that way. */
    protected static int[] moved(int[] board, int n, int[] move) {
        int[] next = board.clone();
        boolean row = move[0] == 1 || move[0] == n + 2;
        int k = (row ? move[1] : move[0]) - 2;
        int shift = move[0] == 1 || move[1] == 1 ? 1 : n - 1;
        for (int j = 0; j < n; j++) {
            int from = (j + shift) % n;
            next[row ? k * n + j : j * n + k] = board[row ? k * n + from : from * n + k];
        }
        return next;
    }

    /** Solves the board and waits the half second before the next screen. */
    protected Activity complete(Activity game) throws Exception {
        solve(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return next(game);
    }
}
