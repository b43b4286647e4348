/*
 * Checks that the About and licences page shows exactly the non-blank lines of the bundled
 * licences README, trimmed and in file order, between the page title and the Back row.
 */
package io.github.lorlero.gta2;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About and licences lists one row per line of assets/licenses/README.txt. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutPageHasOneRowPerLicenceLine() throws Exception {
        Gta2Activity game = Host.game();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                game.getAssets().open("licenses/README.txt"), "UTF-8"))) {
            // Blank lines are dropped and the rest trimmed, so the expected list holds only what
            // the menu can show as rows.
            for (String line; (line = r.readLine()) != null;) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        Host.settings(game, "About and licences");
        List<String> rows = Host.rows(Host.menu(game));
        // The whole row list is compared, so the title row goes in front and the Back row at the
        // end.
        lines.add(0, "About and licences");
        lines.add("\u2039  Back");
        assertEquals(lines, rows);
    }
}
