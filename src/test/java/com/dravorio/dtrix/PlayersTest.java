/*
 * Checks the player screens: creating a player, choosing one from the list, the password check
 * with its board spinner, and removing a player. The tests walk the screens with AppTest's helpers
 * and check the outcome both in the visible labels and in the app's SQLite tables, read through
 * query, with progress and update writing rows directly.
 */
package com.dravorio.dtrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayersTest extends AppTest {

    @Test
    public void newPlayerNeedsAFreeNameAndAConfirmedPassword() throws Exception {
        // A new player starts on board 1.1, and the stored row matches the name and password as
        // typed and level 1.
        assertTrue(newPlayer("ann", "pw") instanceof GameActivity);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        assertEquals(1, query("SELECT sub_level FROM player WHERE name = ? AND password = ? AND level = ?", "ann", "pw", 1));

        Activity menu = launch();
        click(menu, R.string.new_game);
        Activity create = next(menu);
        // Each entry must be rejected: a taken name, an empty name, an empty password, and a
        // confirmation that differs; the expected message for each sits at the same index in
        // messages.
        String[][] entries = {{"ann", "a", "a"}, {"", "a", "a"}, {"bob", "", ""}, {"bob", "a", "b"}};
        int[] messages = {R.string.player_info_wrong_nick_label, R.string.player_info_wrong_nick_label,
                R.string.player_info_wrong_password_label, R.string.player_info_wrong_password_label};
        TextView label = (TextView) create.findViewById(R.id.player_info_label);
        // The same create screen takes all four entries, so each rejection must leave the screen
        // open with the label shown.
        for (int i = 0; i < entries.length; i++) {
            type(create, R.id.player_name, entries[i][0]);
            type(create, R.id.player_password, entries[i][1]);
            type(create, R.id.player_confirm, entries[i][2]);
            click(create, R.string.continue_game);
            assertEquals(create.getString(messages[i]), label.getText().toString());
            assertEquals(View.VISIBLE, label.getVisibility());
        }
        // No rejected entry added a row; ann's is the only one.
        assertEquals(1, query("SELECT count(*) FROM player"));
        click(create, R.string.back);
        assertTrue(next(create) instanceof MenuActivity);
    }

    @Test
    public void choiceListsPlayersInIdOrderThenBack() throws Exception {
        // zed is created before amy, so the order by id differs from the order by name.
        newPlayer("zed", "pw");
        newPlayer("amy", "pw");
        Activity menu = launch();
        click(menu, R.string.continue_game);
        Activity choice = next(menu);
        LinearLayout list = (LinearLayout) choice.findViewById(R.id.choice_layout_id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((Button) list.getChildAt(i)).getText().toString());
        // The list holds one button per player followed by back.
        assertEquals(Arrays.asList("zed", "amy", "back"), names);
        // Back on the list returns to the menu, and the same list is then used again for amy.
        list.getChildAt(2).performClick();
        assertTrue(next(choice) instanceof MenuActivity);
        list.getChildAt(1).performClick();
        Activity check = next(choice);
        assertTrue(check instanceof CheckPasswordActivity);
        // The password screen is handed amy's row id.
        assertEquals(query("SELECT _id FROM player WHERE name = ?", "amy"), check.getIntent().getIntExtra("player_id", 0));
    }

    @Test
    public void passwordOpensTheChosenUnlockedBoard() throws Exception {
        newPlayer("kim", "pw");
        // Progress 2.2 unlocks four boards.
        progress(2, 2);
        Activity check = checkPassword("kim");
        Spinner spinner = (Spinner) check.findViewById(R.id.levels);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) entries.add(spinner.getItemAtPosition(i));
        // The spinner lists every board up to the player's progress, each with its grid size, and
        // preselects the last.
        assertEquals(Arrays.asList("Level 1.1 2X2", "Level 1.2 2X2", "Level 2.1 3X3", "Level 2.2 3X3"), entries);
        assertEquals(3, spinner.getSelectedItemPosition());

        // A wrong password shows the message and starts no screen.
        type(check, R.id.player_password, "px");
        click(check, R.string.continue_game);
        TextView label = (TextView) check.findViewById(R.id.player_info_label);
        assertEquals(check.getString(R.string.player_info_wrong_password_label), label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(check, R.id.player_password, "pw");
        // Position 2 is board 2.1, chosen in place of the preselected 2.2.
        spinner.setSelection(2);
        click(check, R.string.continue_game);
        assertTrue(next(check) instanceof GameActivity);
        assertEquals(Arrays.asList(2, 1), Arrays.asList(GameActivity.cur_level, GameActivity.cur_sub_level));
        // The password screen's back still works after it has started the game.
        click(check, R.string.back);
        assertTrue(next(check) instanceof MenuActivity);
    }

    @Test
    public void removeNeedsTheRightPasswordAndReturnsToMenu() throws Exception {
        newPlayer("lee", "pw");
        int id = GameActivity.player_id;
        // A player_steps row is added so that removal can be seen to delete it as well.
        update("INSERT INTO player_steps (player_id, level, sub_level, steps) VALUES (?, ?, ?, ?)", id, 1, 1, 3);
        // With the wrong password, remove still returns to the menu but keeps both rows; with the
        // right one both tables are emptied.
        for (String password : new String[]{"px", "pw"}) {
            Activity check = checkPassword("lee");
            type(check, R.id.player_password, password);
            click(check, R.string.remove);
            assertTrue(next(check) instanceof MenuActivity);
            int left = password.equals("pw") ? 0 : 1;
            assertEquals(left, query("SELECT count(*) FROM player"));
            assertEquals(left, query("SELECT count(*) FROM player_steps"));
        }
    }
}
