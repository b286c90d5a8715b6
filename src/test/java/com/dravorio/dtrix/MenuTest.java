package com.dravorio.dtrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;

public class MenuTest extends AppTest {

    @Test
    public void launcherOpensMenuWhoseButtonsLeadOn() throws Exception {
        Activity menu = launch();
        assertTrue(menu instanceof MenuActivity);
        assertTrue(((CheckBox) menu.findViewById(R.id.play_music)).isChecked());
        assertTrue(((CheckBox) menu.findViewById(R.id.play_sound)).isChecked());
        click(menu, R.string.new_game);
        assertTrue(next(menu) instanceof CreatePlayerActivity);
        menu = launch();
        click(menu, R.string.continue_game);
        assertTrue(next(menu) instanceof ChoicePlayerActivity);
        menu = launch();
        click(menu, R.string.about);
        assertTrue(next(menu) instanceof AboutActivity);
        menu = launch();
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
        about.onBackPressed();
        assertTrue(next(about) instanceof MenuActivity);
        assertTrue(about.isFinishing());
    }
}
