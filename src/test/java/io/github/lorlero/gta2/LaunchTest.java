/*
 * Walks the launcher through one app life. Before the game is built, SetupActivity stays open and
 * fills its content with a VistaSetupView, and a Gta2Activity started early finishes and starts
 * SetupActivity instead. After Host.installed, a fresh SetupActivity finishes at once without
 * adding any view and starts Gta2Activity. Each check reads the next started intent from the
 * Robolectric shadow, so the activity must have been built with setup() first.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The launcher shows the setup until the game is built, then goes straight to the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSetupUntilInstalledThenStartsTheGame() throws Exception {
        Application app = Device.install();
        Activity setup = Robolectric.buildActivity(SetupActivity.class, Device.launcher(app))
                .setup().get();
        assertFalse(setup.isFinishing());
        ViewGroup content = setup.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof VistaSetupView);

        // The game started before the setup hands over to it.
        Activity early = Robolectric.buildActivity(Gta2Activity.class).setup().get();
        // isFinishing being true shows the activity handed over instead of showing anything
        // itself.
        assertTrue(early.isFinishing());
        assertEquals(SetupActivity.class.getName(), Shadows.shadowOf(early)
                .getNextStartedActivity().getComponent().getClassName());

        Host.installed(app);
        Activity again = Robolectric.buildActivity(SetupActivity.class, Device.launcher(app))
                .setup().get();
        assertTrue(again.isFinishing());
        ViewGroup none = again.findViewById(android.R.id.content);
        // The empty content frame shows the setup finished before it put up its view.
        assertEquals(0, none.getChildCount());
        Intent next = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(Gta2Activity.class.getName(), next.getComponent().getClassName());
    }
}
