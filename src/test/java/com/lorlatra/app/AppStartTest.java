package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as its users see it, and the README's launcher: the stand-ins up, MainActivity created and left to
 * run its own flow, a PNG of each screen it reaches in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AppStartTest {
    @Test
    public void startSignInThenStartAgainStraightToTheGuideAndEachScreen() {
        start();
        MainActivity first = signInForm();
        shot(first, "01-sign-in");
        assertTrue(first.username.isShown());
        first.username.setText(USER);
        first.password.setText(PASSWORD);
        first.signIn.performClick();
        GuideActivity guide = follow(first, GuideActivity.class);
        waitFor("the guide's channels", () -> LiveSession.peek() != null && !LiveSession.peek().channels.isEmpty());
        run(1500);
        shot(guide, "02-guide");
        guide.finish();

        LiveSession.clear();
        MainActivity again = launch(MainActivity.class);
        GuideActivity back = follow(again, GuideActivity.class);
        assertTrue(again.username == null || !again.username.isShown());
        run(1500);
        shot(back, "03-guide-again");

        // The side rail's sections: Home 8, Movies 2, Settings 6, Recordings 4 (AppNavigation.go on select).
        screen(back, 8, HomeActivity.class, "04-home");
        screen(back, 2, BrowseActivity.class, "05-browse");
        screen(back, 6, SettingsActivity.class, "06-settings");
        screen(back, 4, RecordingsActivity.class, "07-recordings");
        // Multiview from the channel options menu of the selected channel.
        find(ChannelMenu.show(back).getWindow().getDecorView(), "Multiview").performClick();
        Activity multiview = follow(back, MultiViewActivity.class);
        run(1000);
        shot(multiview, "08-multiview");
    }

    private static void screen(GuideActivity guide, int section, Class<? extends Activity> type, String name) {
        AppNavigation.go(guide, section);
        Activity screen = follow(guide, type);
        run(1000);
        assertNotNull(screen.getWindow().getDecorView());
        shot(screen, name);
        screen.finish();
    }
}
