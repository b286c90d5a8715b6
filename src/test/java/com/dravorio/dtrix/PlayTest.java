/*
 * Checks the game board: what the board view draws, how arrow touches rotate the working board in
 * GameActivity.result_matrix, what a solved board stores and passes on to the next screen, and
 * that each board in the levels resource is well formed and not solved at its start. The tests
 * read game state through GameActivity's static fields and the DrawAndMotion view's fields, and
 * check each touch against moved from AppTest, which computes the expected rotation independently.
 */
package com.dravorio.dtrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

public class PlayTest extends AppTest {

    @Test
    public void boardIsDrawnAndArrowsRotate() throws Exception {
        newPlayer("ann", "pw");
        // Board 2.1 is a 3x3 grid, so its arrows sit in columns and rows 1 and 5.
        progress(2, 1);
        Activity game = continueAs("ann", "pw");
        DrawAndMotion view = board(game);
        // Drawing into a bitmap lets the bitmap shadow describe the drawables painted, each
        // written as drawable/ and its name followed by a space, so bg_1 cannot match a longer
        // name.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        String drawn = shadowOf(bitmap).getDescription();
        for (String name : new String[]{"bg_1", "bg_txt", "diamond", "empty", "up", "down", "left", "right"}) {
            assertTrue(name, drawn.contains("drawable/" + name + " "));
        }
        List<String> texts = new ArrayList<>();
        ShadowCanvas shadow = shadowOf(canvas);
        // The canvas shadow keeps each drawText call in order: the step count, both bests (none
        // yet) and the board label.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        assertEquals(Arrays.asList("Steps 0", "Best n/a", "My best n/a", "Level 2-1"), texts);

        int[] before = GameActivity.result_matrix.clone();
        // Cell (1,1) is a corner beside the arrows and (3,3) lies inside the grid, so neither is
        // an arrow and neither may change the board or count a step.
        touch(game, 1, 1);
        touch(game, 3, 3);
        assertArrayEquals(before, GameActivity.result_matrix);
        assertEquals(0, view.step);
        // These are the left arrow of row 1, the right arrow of row 2, the top arrow of column 1
        // and the bottom arrow of column 3; moved predicts each result from the board as it stands
        // before that touch.
        for (int[] arrow : new int[][]{{1, 2}, {5, 3}, {2, 1}, {4, 5}}) {
            int[] expected = moved(GameActivity.result_matrix, 3, arrow);
            touch(game, arrow[0], arrow[1]);
            assertArrayEquals(expected, GameActivity.result_matrix);
        }
        // Each of the four arrow touches counts one step.
        assertEquals(4, view.step);
    }

    @Test
    public void completedBoardStoresStepsAndOpensTheNextScreen() throws Exception {
        Activity game = newPlayer("bob", "pw");
        // The id is read right after creation, while the static field still holds this player.
        int id = GameActivity.player_id;
        Activity done = complete(game);
        // The step count is read from the solved board after complete, which solves 1.1 with the
        // fewest moves search finds.
        int steps = board(game).step;
        assertTrue(done instanceof MatrixCompletedActivity);
        Bundle extras = done.getIntent().getExtras();
        for (String key : new String[]{"player_id", "level", "sub_level", "steps", "best", "last_level", "last_sub_level"}) {
            assertTrue(key, extras.containsKey(key));
        }
        // level and sub_level name the next board, 1.2, while last_level and last_sub_level keep
        // the solved 1.1; best is only checked for presence.
        assertEquals(Arrays.asList(id, 1, 2, steps, 1, 1), Arrays.asList(extras.getInt("player_id"), extras.getInt("level"),
                extras.getInt("sub_level"), extras.getInt("steps"), extras.getInt("last_level"), extras.getInt("last_sub_level")));
        // The stored progress has moved on to 1.2.
        assertEquals(2, query("SELECT sub_level FROM player WHERE _id = ?", id));

        // a second, longer solve of 1.1 keeps the fewer steps
        Activity best = next(done);
        click(best, R.string.restart);
        game = next(best);
        // Two touches of the same arrow add two steps before complete solves from there, and the
        // total is expected to be exactly two more.
        touch(game, 1, 2);
        touch(game, 1, 2);
        assertEquals(steps + 2, complete(game).getIntent().getIntExtra("steps", 0));
        // player_steps still holds the first, smaller count for 1.1.
        assertEquals(steps, query("SELECT steps FROM player_steps WHERE level = ? AND sub_level = ? AND player_id = ?", 1, 1, id));

        // the player's progress, 1.2, whose end opens level 2
        assertTrue(complete(continueAs("bob", "pw")) instanceof LevelCompletedActivity);
        assertEquals(2, query("SELECT level FROM player WHERE _id = ?", id));

        // On 11.12, the last board, the solve opens the game-over screen and leaves the progress
        // at 12 rather than past it.
        progress(11, 12);
        assertTrue(complete(continueAs("bob", "pw")) instanceof GameOverActivity);
        assertEquals(12, query("SELECT sub_level FROM player WHERE _id = ?", id));
    }

    @Test
    public void everyBoardHasItsSizeAndDiffersFromItsStart() throws Exception {
        List<String> lines = new ArrayList<>();
        // The raw levels file is read line by line to check its layout before any board is played.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.levels)))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        }
        // "--", then for each level l: l+1 boards of l+1 rows of l+1 cells, parted by "-"
        int at = 0;
        // Level l has l+1 boards of l+1 rows of l+1 digits, so level 1 has two 2x2 boards and
        // level 11 has twelve 12x12 boards.
        for (int level = 1; level <= 11; level++) {
            for (int sub = 1; sub <= level + 1; sub++) {
                assertEquals(level + "." + sub, sub == 1 ? "--" : "-", lines.get(at++));
                for (int row = 0; row <= level; row++) {
                    assertTrue(level + "." + sub, lines.get(at++).matches("[01]{" + (level + 1) + "}"));
                }
            }
        }
        // After the last board, the file ends with a double dash and a single 0.
        assertEquals(Arrays.asList("--", "0"), lines.subList(at, lines.size()));

        newPlayer("eve", "pw");
        for (int level = 1; level <= 11; level++) {
            for (int sub = 1; sub <= level + 1; sub++) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                        .putExtra("player_id", GameActivity.player_id).putExtra("level", level).putExtra("sub_level", sub);
                // Each board is only created, with its player and board in the intent, so isMatrix
                // is checked on the board as loaded, before any touch.
                GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).create().get();
                assertFalse(level + "." + sub, game.isMatrix());
            }
        }
        // After loading 11.12, next_level is 12.
        assertEquals(12, GameActivity.next_level);
    }
}
