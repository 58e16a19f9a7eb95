/*
 * Polls a launched phone's screen id every 5 ms until screen 59, then checks the recorded screen
 * sequence, minimum duration and loaded images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void quit() {
        // Runs after each test, shutting the phone down even when an assertion fails.
        phone.quit();
    }

    @Test
    public void showsTheThreeSplashPagesThenTheLanguageMenu() throws Exception {
        phone = Phone.launch();
        List<Integer> screens = new ArrayList<>();
        long start = System.currentTimeMillis();
        while (phone.screen() != 59) {
            // Records an id only when it differs from the last one, so repeated polls of one
            // screen count once.
            if (screens.isEmpty() || screens.get(screens.size() - 1) != phone.screen()) {
                screens.add(phone.screen());
            }
            assertTrue(System.currentTimeMillis() - start < 10000);
            Thread.sleep(5);
        }
        long took = System.currentTimeMillis() - start;
        // Integer.valueOf makes this remove the first -1 by value, not by index.
        screens.remove(Integer.valueOf(-1));
        assertEquals("[101, 102, 103]", screens.toString());
        assertTrue("three pages of 2 s: " + took, took >= 5500);
        assertTrue(phone.canvas.running);
        assertNotNull("flag strip", phone.get("splashScreen"));
        assertNotNull("game images", phone.get("spritesImage"));
    }
}
