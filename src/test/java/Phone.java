import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the Golf MIDlet as MicroEmulator's Headless does (in-process, memory record stores),
 * presses its keys as the phone does, and reads GolfCanvas's private state by reflection.
 */
final class Phone {
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY2 = '2', KEY4 = '4', KEY5 = '5', KEY6 = '6';

    final Golf golf;
    final GolfCanvas canvas;

    private Phone(Golf golf) throws Exception {
        this.golf = golf;
        this.canvas = (GolfCanvas) field(Golf.class, "gameScreen").get(golf);
    }

    /** A new MIDlet with empty record stores, on the language menu; the splash pages are cut short. */
    static Phone start() throws Exception {
        Phone p = launch();
        p.waitFor(() -> {
            p.set("stateStart", 0L);
            return p.screen() == 59;
        }, 5000);
        return p;
    }

    static Phone launch() throws Exception {
        Object old = field(Golf.class, "instance").get(null);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Golf"});
        long end = System.currentTimeMillis() + 10000;
        Object golf;
        while ((golf = field(Golf.class, "instance").get(null)) == old
                || !((GolfCanvas) field(Golf.class, "gameScreen").get(golf)).running) {
            assertTrue("the MIDlet started", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return new Phone((Golf) golf);
    }

    void quit() {
        if (canvas.running) {
            Golf.quit();
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(GolfCanvas.class, name).get(canvas);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(GolfCanvas.class, name).set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : GolfCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object golfStatic(String name) throws Exception {
        return field(Golf.class, name).get(null);
    }

    int screen() throws Exception {
        return getInt("menuScreen");
    }

    int state() throws Exception {
        return getInt("gameState");
    }

    ScoreCard card(int player) throws Exception {
        return ((ScoreCard[]) get("golfCards"))[player];
    }

    /** Presses and releases a key, each seen by the game thread before the next. */
    void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor(() -> !(Boolean) get("keyDown"), 2000);
        Thread.sleep(15);
        canvas.keyReleased(key);
        waitFor(() -> !(Boolean) get("keyUp"), 2000);
        Thread.sleep(15);
    }

    /** A tap shorter than a tick: the game sees the press and the release together. */
    void tap(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor(() -> !(Boolean) get("keyDown") && !(Boolean) get("keyUp"), 2000);
        Thread.sleep(15);
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        waitFor(() -> !(Boolean) get("keyUp"), 2000);
        Thread.sleep(15);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            assertTrue("still waiting after " + millis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Language menu to main menu: English is the first of the five. */
    void chooseLanguage(int lang) throws Exception {
        press(DOWN, lang);
        press(SELECT);
        waitFor(() -> screen() == 0, 2000);
    }

    /** From the main menu through mode, course, player count and names to the hole intro. */
    void startRound(int mode, int course, int players) throws Exception {
        press(SELECT);
        press(DOWN, mode);
        press(SELECT);
        press(DOWN, course - 1);
        press(SELECT);
        press(DOWN, players - 1);
        press(SELECT);
        for (int i = 0; i < players; i++) {
            press(KEY2);
            press(SELECT);
        }
        waitFor(() -> !(Boolean) get("inMenu") && state() == 1, 2000);
    }

    /** Skips the hole intro's 3 s and waits for aiming. */
    void skipIntro() throws Exception {
        set("stateStart", 0L);
        waitFor(() -> state() == 2, 2000);
    }

    /** During the intro: loads another hole of the course, as nextHole does. */
    void loadHole(int hole) throws Exception {
        set("holeNumber", (byte) hole);
        call("loadCourse");
    }

    /** During the intro: moves the player's ball to rest on the floor of a map cell. */
    void placeBall(int player, int column, int row) throws Exception {
        card(player).setBallPosition(Golf.toFixed(column * 16 + 8), Golf.toFixed((row + 1) * 16));
    }

    /** Aims at a whole angle in degrees with 4 and 6. */
    void aim(int degrees) throws Exception {
        while (getInt("angle") != Golf.toFixed(degrees)) {
            tap(getInt("angle") < Golf.toFixed(degrees) ? KEY4 : KEY6);
        }
    }

    /** Starts the power meter and swings at about the given level (1..15). */
    void swing(int level) throws Exception {
        press(KEY5);
        waitFor(() -> getInt("chargeLevel") == level, 3000);
        press(KEY5);
    }
}
